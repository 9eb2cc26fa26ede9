package uk.co.ixravio.helper;

/**
 * Helper class for creating asset NFC URIs
 */

public class NFCHelper {

    /**
     * Create an asset URI that can be encoded onto an NFC tag
     * @param assetID - ID of the asset to be scanned
     * @return URI to be encoded on the NFC tag
     */
    public static String createIxraVioAssetURI( int assetID ) {
        return "ixravio://nfc.asset/" + assetID;
    }

}
