/*
 * Stand-in for the maker's version information, which can't be had: the project's version.
 */
package beldetia.jchem.version;

public final class VersionInfo {

    public static final String JCHEM_VERSION = "1.0";

    private VersionInfo() {
    }
}
