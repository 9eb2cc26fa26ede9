/*
 * Marker type for what an UploadQueueItem can carry; it adds only Serializable.
 */
package uk.co.ixravio.data.network;

import java.io.Serializable;

public interface Uploadable extends Serializable {

}
