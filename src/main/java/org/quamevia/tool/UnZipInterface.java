/*
 * Callback that transfer and unZip use to report progress while writing.
 */
package org.quamevia.tool;

public interface UnZipInterface {

    void updateProgress(String folder, int position);

}
