/*
 * Orders labels by edge position: position 1 comes first, positions other than 1 and 2 come next,
 * and position 2 comes last. Labels with the same rank compare as equal.
 */
package app.graph.reduce;

import app.layout.LabelData;

import java.util.Comparator;

class RankComparator implements Comparator {
    private static final int RANK_ONE = 0;
    private static final int RANK_TWO = 2;
    private static final int RANK_OTHER = 1;
    
    public int compare(Object u, Object t) {
        LabelData labelU = (LabelData) u;
        LabelData labelT = (LabelData) t;
        
        int rankU = rank( labelU.getPlacement().getEdgePosition());
        int rankT = rank( labelT.getPlacement().getEdgePosition());
        if ( rankU < rankT) {
            return -1;
        } else if ( rankU > rankT) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Example: positions 2, 5 and 1 map to ranks 2, 1 and 0, so they sort as 1, 5, 2.
     */
    private int rank(int r) {
        if ( r == 1) {
            return RANK_ONE;
        } else if ( r == 2) {
            return RANK_TWO;
        } else {
            return RANK_OTHER;
        }
    }
}
