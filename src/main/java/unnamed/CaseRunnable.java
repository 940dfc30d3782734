/*
 * A Runnable whose kind picks the work. Only kind 10 does anything, which is to call
 * ResumeTracker.finish.
 */
package unnamed;

public final class CaseRunnable implements Runnable {
    private final int kind;

    public CaseRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 10: // follow-up after a stop
                ResumeTracker.finish();
                break;
        }
    }
}
