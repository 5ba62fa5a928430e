package nfc.shuti.sdk.nfc;

/**
 * Stand-in for the NFC reading module (another product's, a device reader, not rebuilt here),
 * which the verification activity looks up by this name. It is absent unless a run or test sets
 * it installed: until then making one fails with ClassNotFoundException, as the lookup does
 * without the module.
 */
public class NFC_MainActivity {
    public static boolean installed;

    public NFC_MainActivity() throws ClassNotFoundException {
        if (!installed) {
            throw new ClassNotFoundException(getClass().getName());
        }
    }
}
