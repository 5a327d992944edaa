/*
 * Orders files oldest modification time first, so the disk cache trim deletes the front of the
 * sorted array.
 */
package api;

import java.io.File;
import java.util.Comparator;

final class LastModifiedComparator implements Comparator<File> {

	@Override
	public final int compare(File a, File b) {
		return Long.compare(a.lastModified(), b.lastModified());
	}

}
