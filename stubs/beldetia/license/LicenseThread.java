/*
 * Stand-in for the maker's licence-aware thread, which can't be had: a plain thread.
 */
package beldetia.license;

public class LicenseThread extends Thread {

    public LicenseThread(Runnable target) {
        super(target);
    }
}
