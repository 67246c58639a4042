/*
 * Turns a Uri into a filesystem path string, or null when it cannot. getPath first checks for
 * document Uris and branches on the provider authority (external storage, downloads, media). Other
 * Uris are handled by scheme. The media, downloads and plain content cases go through
 * getDataColumn, which reads one column from the first row of a content resolver query.
 * Separators, type names, authorities, base Uris and column names all come from string resources
 * through LocalizedStrings.resolve, so the matching follows those resources. The authority checks
 * resolve their strings with the application context from SuspendedNotablyBirdcage, not with the
 * context passed to getPath.
 */
package com.taldaro.sounds;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * Utility class that assists in resolving {@link Uri} to absolute paths
 */
public final class UriPaths {
	
	// Debugging
	private static final String TAG = UriPaths.class.getSimpleName();

	/**
	 * List of Public Directories
	 */
	public static String[] publicDirectories;

	static {
		// DIRECTORY_DOCUMENTS exists only from API 19, so older devices get the list without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			publicDirectories = new String[] {
					Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PODCASTS,
					Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS,
					Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS,
					Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOCUMENTS
			};
		} else {
			publicDirectories = new String[] {
					Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PODCASTS,
					Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS,
					Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS,
					Environment.DIRECTORY_DCIM
			};
		}
	}
	
	/*
	 * Checks if the given path is a public directory
	 */
	public static boolean isPublicDirectory(final String dir) {
		try {
			for (String directory : publicDirectories) {
				// The match is exact and case-sensitive; a null dir gives false, because
				// equals(null) is false.
				if (directory.equals(dir)) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * For API >= 19 (KitKat), this will resolve the file path for documents
	 * returned by the Android Document picker. This of course also works for
	 * APIs less than 19.
	 * 
	 * @param context the application context
	 * @param uri the Uri
	 *        
	 * @return the absolute file path
	 */
	public static String getPath(final Context context, final Uri uri) {
		
		// DocumentProvider
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			
			// ExternalStorageProvider
			if (isExternalStorageDocument(uri)) {
				// The document id holds a volume type, a separator from the resources, then an
				// optional relative path; split[0] is the type.
				final String docId = DocumentsContract.getDocumentId(uri);
				
				final String[] split = docId.split(LocalizedStrings.resolve(context, R.string.ExpressivePrecollegePedagoguesLanhamDesigned));
				final String type = split[0];
				if (type != null) {
					if (LocalizedStrings.resolve(context, R.string.IllegalRyleySet).equalsIgnoreCase(type)) {
						// The primary-volume case is storage root, separator, then relative path.
						// With no path part the result is the root with a trailing separator.
						String storageRoot = Environment.getExternalStorageDirectory()
								+ LocalizedStrings.resolve(context, R.string.MoreoverTwoWiktionaryMeasures);
						if (split.length > 1) {
							storageRoot += split[1];
						}
						return storageRoot;
					} else if (LocalizedStrings.resolve(context, R.string.HighqualityCoupledDuke).equalsIgnoreCase(type)) {
						// If the relative part exactly names a public directory, only that
						// directory is returned. Otherwise the relative part is appended under the
						// documents directory.
						if (split.length > 1 && isPublicDirectory(split[1])) {
							return Environment.getExternalStoragePublicDirectory(split[1])
									+ LocalizedStrings.resolve(context, R.string.MoreoverTwoWiktionaryMeasures);
						}
						String storageRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
								+ LocalizedStrings.resolve(context, R.string.MoreoverTwoWiktionaryMeasures);
						if (split.length > 1) {
							storageRoot += split[1];
						}
						return storageRoot;
					} else {

						// Any other type is looked up among app files directories on other
						// volumes. Directories under primary storage are skipped at 281.
						String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
						int length = 0;
						// getExternalFilesDirs can hold null entries for volumes that are
						// unavailable, hence the null checks below.
						File[] list = context.getExternalFilesDirs(null);
						if (list != null) {
							length = list.length;
						}
						StringBuilder builder = new StringBuilder();
						// Rebuild the volume root from an app files directory outside the primary storage
						for (int i = 0; i < length; i++) {
							File f = list[i];
							if (f != null && f.getAbsolutePath().startsWith(externalStorageRoot)) {
								continue;
							}
							String path = null;
							if (f != null) {
								path = f.getAbsolutePath();
							}
							if (!TextUtils.isEmpty(path)) {
								// Splitting a path that begins with the separator leaves
								// pathSplit[0] empty, so [1] is the first segment and [2] the
								// second. The second segment must equal the volume type.
								String[] pathSplit = path.split(LocalizedStrings.resolve(context, R.string.MoreoverTwoWiktionaryMeasures));
								int pathSplitLength = pathSplit.length;
								if (pathSplitLength > 2 && LocalizedStrings.resolve(context, R.string.AcademyTenorFactor).equalsIgnoreCase(pathSplit[1])
										&& type.equalsIgnoreCase(pathSplit[2])) {
									builder.setLength(0);
									builder.append(LocalizedStrings.resolve(context, R.string.MoreoverTwoWiktionaryMeasures));
									builder.append(pathSplit[1]);
									boolean needBreak = false;
									// The root is rebuilt from segment 1 onward and stops before
									// the segment that matches the stop name. For segments [empty,
									// A, T, B, C] with B matching, the result is separator A
									// separator T. If no segment matches, this volume is dropped
									// and the outer loop goes on.
									for (int index = 2; index < pathSplitLength; index++) {
										if (LocalizedStrings.resolve(context, R.string.ChurchesAcousticalConductorsChip).equalsIgnoreCase(pathSplit[index])) {
											needBreak = true;
											break;
										}
										builder.append(LocalizedStrings.resolve(context, R.string.MoreoverTwoWiktionaryMeasures));
										builder.append(pathSplit[index]);
									}
									if (needBreak) {
										// The result is the rebuilt volume root joined with the
										// relative path, or the root alone when the id has no path
										// part.
										File fileRes = new File(new File(builder.toString()), split.length > 1 ? split[1] : Constants.EMPTY);
										return fileRes.getAbsolutePath();
									}
								}
							}
						}
					}
				}
			} else if (isDownloadsDocument(uri)) { // DownloadsProvider
				final String id = DocumentsContract.getDocumentId(uri);
				// Long.valueOf throws NumberFormatException for a document id that is not numeric.
				final Uri contentUri = ContentUris.withAppendedId(
						Uri.parse(LocalizedStrings.resolve(context, R.string.AudioScaleThatWikiquoteSensitive)),
						Long.valueOf(id));
				return getDataColumn(context, contentUri, null, null);
			} else if (isMediaDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(LocalizedStrings.resolve(context, R.string.ExpressivePrecollegePedagoguesLanhamDesigned));
				final String type = split[0];
				Uri contentUri = null;
				if (LocalizedStrings.resolve(context, R.string.GrandsAbsorbViolin).equals(type)) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if (LocalizedStrings.resolve(context, R.string.AnimosityTheloniousEdwardStiffnessBased).equals(type)) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if (LocalizedStrings.resolve(context, R.string.ImitatedForsterAmp).equals(type)) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				// split[1] is the only selection argument. An id without the separator throws
				// ArrayIndexOutOfBoundsException here.
				final String selection = LocalizedStrings.resolve(context, R.string.MillisecondsDepressingKeytar);
				final String[] selectionArgs = new String[] {
						split[1]
				};
				return getDataColumn(context, contentUri, selection, selectionArgs);
			}
		} else if (LocalizedStrings.resolve(context, R.string.ListCrcStreet).equalsIgnoreCase(uri.getScheme())) { // MediaStore (and general)
			if (isGooglePhotosDocument(uri)) {
				// For this authority the last path segment is returned directly, with no query.
				return uri.getLastPathSegment();
			}
			return getDataColumn(context, uri, null, null);
		} else if (LocalizedStrings.resolve(context, R.string.ClickingObjectBushingsTheseParis).equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// Reached by a document Uri of an unknown authority, or when the other-volume search finds
		// no match.
		return null;
	}

	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        // The projected column name is the two resource strings joined together.
        final String column = LocalizedStrings.resolve(context, R.string.AccompaniedSchoenhutStrengthenAtop) + LocalizedStrings.resolve(context, R.string.SocietyFebruaryFredericSupportsHistory);
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // Only the first row is read; an empty result makes moveToFirst false and the method
            // returns null.
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the
                // column.
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
	}


    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        // A Uri with a null authority gives false, since equals(null) is false; the same holds for
        // the three checks below.
        return LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.KeysRebuildingSound).equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.CalliopeResponseMusicmakingSensitiveView).equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument(Uri uri) {
        return LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.SongwritingQuantitiesMetropolitanElseMusicbrainz).equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    public static boolean isGooglePhotosDocument(Uri uri) {
        return LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.WendyProblemsWraight).equals(uri.getAuthority());
    }

}
