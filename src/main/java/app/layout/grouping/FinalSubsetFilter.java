/*
 * Data map filter that answers true only when a subset helper exists and does not contain the
 * queried object; with no helper, every object gets false.
 */
package app.layout.grouping;

import app.util.DataMapAdapter;

class FinalSubsetFilter extends DataMapAdapter
{
  private final SubsetHelper subsetHelper;
  private final OrganicLayouter layouter;

  FinalSubsetFilter(OrganicLayouter layouter,SubsetHelper subsetHelper)
  {
    this.layouter = layouter;
    this.subsetHelper = subsetHelper;
  }

  public boolean getBool(Object o)
  {
    return subsetHelper != null && !subsetHelper.contains(o);
  }
}
