package app.beacon3;

/**
 * Runnable wrapper so owner.scan() can be scheduled to run later.
 */
class ReconnectTask implements Runnable {
    final BeaconManager owner;

    ReconnectTask(BeaconManager owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.scan();
    }
}
