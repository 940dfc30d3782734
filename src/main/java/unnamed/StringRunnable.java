package unnamed;

// Case 2 hands a push token on, case 3 reports a stills state.
public final class StringRunnable implements Runnable {
    private final String value;
    private final int id;

    public StringRunnable(String value, int id) {
        this.value = value;
        this.id = id;
    }

    @Override
    public void run() {
        switch (id) {
            case 2:
                PushNotifications.onToken(value);
                break;
            case 3:
                StillsCapture.notifyState(value);
                break;
        }
    }
}
