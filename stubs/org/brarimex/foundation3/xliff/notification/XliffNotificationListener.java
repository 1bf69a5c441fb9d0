// Stand-in for the notification listener type of the foundation library (not published); the
// module only stores one.
package org.brarimex.foundation3.xliff.notification;

/**
 * Told of events while a document is converted.
 */
public interface XliffNotificationListener {
}
