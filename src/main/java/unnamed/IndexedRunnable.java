package unnamed;

public final class IndexedRunnable implements Runnable {
    private final int index;
    private final int kind;

    public IndexedRunnable(int index, int kind) {
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: // follow-up after a pause; a later pause or a stop has its own
                if (index == ResumeTracker.resumeCount
                        && !ResumeTracker.stopped
                        && ResumeTracker.session != null) {
                    ResumeTracker.finish();
                }
                break;
        }
    }
}
