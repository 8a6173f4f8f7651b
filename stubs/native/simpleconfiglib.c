/* Stand-in for Realtek's native libsimpleconfiglib.so: the three classes that load it
 * (com.fenritor.simpleconfig_wizard.SimpleConfigActivity, w1504.SimpleConfigActivity and
 * w1504.ConfigRAK473_Activity) only need it to load; the pure-Java SCLibrary stand-in does the work.
 * The pom builds it with gcc into target/native, which tests and the start put on java.library.path. */
