package nfc.shuti.sdk.nfc;

/**
 * Test double for the NFC reading module (another product's, not part of this tree), which the
 * verification activity looks up by this name. It is absent unless a test installs it: until
 * then making one fails with ClassNotFoundException, as the lookup does without the module.
 */
public class NFC_MainActivity {
    public static boolean installed;

    public NFC_MainActivity() throws ClassNotFoundException {
        if (!installed) {
            throw new ClassNotFoundException(getClass().getName());
        }
    }
}
