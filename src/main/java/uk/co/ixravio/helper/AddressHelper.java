package uk.co.ixravio.helper;

import android.location.Address;

public class AddressHelper {

	/**
	 * Joins every address line with separator. A null address or one with no lines gives an empty
	 * string.
	 */
	public static String formatAddress(Address address, String separator) {
		String addressValue = "";
		
		if( address != null ) {
			int addressLines = address.getMaxAddressLineIndex();
			
			// getMaxAddressLineIndex() is the last index in use, so it is included
			for( int i = 0; i <= addressLines; i++ ) {
				
				// The separator is only added once text has built up, so the result never starts
				// with one.
				if( !addressValue.equals("") ) {
					addressValue += separator;
				}
				
				addressValue += address.getAddressLine( i );
			}
		}
		
		return addressValue;
	}
}
