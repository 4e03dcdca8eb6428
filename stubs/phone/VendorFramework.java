/*
 * Once the host clears it, require throws NoClassDefFoundError for vendorClass.
 */
package phone;

/**
 * Stand-in switch, not vendor code: the host tells whether this phone has the vendor framework.
 * Without it, the vendor biometric stand-ins fail as classes missing from the phone do.
 */
public final class VendorFramework {
    private static volatile boolean present = true;

    private VendorFramework() {
    }

    public static void setPresent(boolean value) {
        present = value;
    }

    /** Called where a vendor class is first used. */
    public static void require(Class<?> vendorClass) {
        if (!present) {
            throw new NoClassDefFoundError(vendorClass.getName().replace('.', '/'));
        }
    }
}
