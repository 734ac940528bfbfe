/*
 * Declares an empty public class with no fields or methods.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata;

public class MetadataPlaceholder {
}
