package app.layout.order.support;

/**
 * A task queued for placement: its kind, the handle it is ordered by (priority for kinds 0 and 2,
 * rank for the others), and whether it is marked.
 */
class TaskItem {
    /**
     * The numbers a task item is ordered by.
     */
    static class Handle {
        private final double priority;
        private final int rank;

        Handle(double priority, int rank) {
            this.priority = priority;
            this.rank = rank;
        }

        double priority() {
            return priority;
        }

        int rank() {
            return rank;
        }
    }

    private final int kind;
    private final Handle handle;
    private final boolean marked;

    TaskItem(int kind, Handle handle, boolean marked) {
        this.kind = kind;
        this.handle = handle;
        this.marked = marked;
    }

    static int kindOf(TaskItem item) {
        return item.kind;
    }

    static Handle handleOf(TaskItem item) {
        return item.handle;
    }

    static boolean isMarked(TaskItem item) {
        return item.marked;
    }
}
