/*
 * Stand-in for the maker's licence interface, which can't be had.
 */
package beldetia.license;

public interface Licensable {

    void setLicenseEnvironment(String environment);

    boolean isLicensed();
}
