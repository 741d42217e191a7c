/*
 * Wraps one column as a Selectable. Its selected state is read from the column's hidden flag, and
 * changes go through the shared TableSelection. getOwner climbs through nested parent columns to
 * the top Group and returns that group's table, or null when the top parent is not a Group.
 */
package app.tabular.paint;

/**
 * 列选择器
 */
final class ColumnHandle implements Selectable {
    private final Column column;
    private final TableSelection selection;
    ColumnHandle(TableSelection selection, Column column) {
        this.selection = selection;
        this.column = column;
    }
    
    public boolean isSelected() {
        return column.isHidden();
    }
    
    public void setSelected(boolean sel) {
        selection.setSelected(column, sel);
    }
    
    public boolean isLeafEmpty(Group group) {
        return group.getLeafRows().isEmpty();
    }

    public app.tabular.paint.Table getOwner() {
        app.tabular.paint.ColumnParent p = column.getParent();
        while (p instanceof Column) {
            p = ((Column)p).getParent();
        }
        if (p instanceof Group) {
            return ((Group)p).getGraph();
        } else {
            return null;
        }
    }

    public long getBitFlag() {
        // A fixed value with only bit 32 set, so it lies above the int range.
        return 4294967296L;
    }
}
