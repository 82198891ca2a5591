package app.beacon3;

/**
 * Runnable wrapper so owner.scan() can be scheduled to run later.
 */
class NextScanTask implements Runnable {
    final BeaconManager owner;

    NextScanTask(BeaconManager owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.scan();
    }
}
