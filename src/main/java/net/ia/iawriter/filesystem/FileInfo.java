/*
 * FileInfo describes one entry in the app's file browser, in one of two modes: a file-system name
 * plus a directory path and an optional file name, or a content Uri for which the file-system name
 * is fixed to "saf". Uri entries are always plain files that cannot be renamed, deleted or moved.
 * Identity is split between isSameFile, which ignores revision, and isSameRevision, which backs
 * equals, while hashCode uses only the identity fields. The compare methods order listings with
 * directories first, and the static helpers classify names by extension and format elapsed times
 * as localized text.
 */
package net.ia.iawriter.filesystem;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.UUID;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

public class FileInfo implements Parcelable {
	/**
	 * Each constructor except the copy and parcel ones assigns a fresh random UUID, so two
	 * FileInfo objects built for the same path carry different UUIDs; isSameFile, equals and
	 * hashCode never look at it.
	 */
	private String 				mUUID = "";
	/**
	 * The value "saf" switches writeToParcel and the parcel constructor into Uri mode, so it must
	 * never be used as the name of a path-based file system.
	 */
	private String 				mFileSystem = "";
	private String 				mDirectory = "";
	/**
	 * Stays null for directories and Uri entries; getFullPath and getUriString test it for null to
	 * decide whether a name segment is appended.
	 */
	private String 				mName = null;
	private Uri 					mUri = null;
	/**
	 * Not written to the parcel; a restored instance gets the time of unparcelling instead.
	 */
	private Date 				mLastModified;
	/**
	 * Defaults to true, so the directory constructor never sets it and only the file constructors
	 * clear it.
	 */
	private boolean 			isDirectory = true;
	private boolean 			canRename = true;
	private boolean 			canDelete = true;
	private boolean 			canMove = true;
	/**
	 * Also not parcelled, so it reads 0 after a round trip through a Parcel.
	 */
	private long 				mSize = 0;
	/**
	 * Kept non-null by setRevision and setCloudId, which map null to the empty string, because
	 * isSameRevision calls length() on the revisions of both sides.
	 */
	private String 				mRevision = "";
	private String 				mCloudId = "";
	public static final String 	mDirectorySeparator = "/";
	private static final String mNameSeparator = ".";
	/**
	 * Rebuilds instances through the private Parcel constructor, which must read fields in the
	 * exact order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
		@Override
		public FileInfo createFromParcel(Parcel in) {
			return new FileInfo(in);
		}

		@Override
		public FileInfo[] newArray(int size) {
			return new FileInfo[size];
		}

	};

	/**
	 * Leaves mDirectory as the empty string and mName as null, so the path-based accessors return
	 * little for Uri entries; getDisplayName and getVisibleName return "external" instead.
	 */
	public FileInfo(Uri uri) {
		mUUID = UUID.randomUUID().toString();
		mFileSystem = "saf";
		mUri = uri;
		isDirectory = false;
		canRename = false;
		canDelete = false;
		canMove = false;
		mLastModified = new Date();
	}

	/**
	 * Mirrors writeToParcel step by step: UUID, file system, then either the Uri or the directory,
	 * the directory flag and, for files only, the name, and finally revision and cloud id. A null
	 * UUID is replaced by a new random one. The permission flags are not in the parcel, so a
	 * restored path-based entry keeps all three set to true.
	 */
	private FileInfo(Parcel in) {
		mUUID = in.readString();
		if (mUUID == null) {
			mUUID = UUID.randomUUID().toString();
		}
		mFileSystem = in.readString();
		if (mFileSystem.equals("saf")) {
			mUri = in.readParcelable(FileInfo.class.getClassLoader());
			isDirectory = false;
			canRename = false;
			canDelete = false;
			canMove = false;
		} else {
			mDirectory = in.readString();
			isDirectory = (in.readInt() == 1);
			if (!isDirectory) {
				mName = in.readString();
			}
		}
		mRevision = in.readString();
		mCloudId = in.readString();
		mLastModified = new Date();
	}

	public FileInfo(String fileSystem, String directory) {
		this(fileSystem, directory, true, true, true);
	}

	/**
	 * File with size 0 and a modification time of now.
	 */
	public FileInfo(String fileSystem, String directory, String file) {
		this(fileSystem, directory, file, 0, new Date());
	}

	/**
	 * File entry: the permission flags keep their default of true, and the size and date come
	 * straight from the caller.
	 */
	public FileInfo(String fileSystem, String directory, String file, long size, Date lastModified) {
		mUUID = UUID.randomUUID().toString();
		mFileSystem = fileSystem;
		mDirectory = directory;
		mName = file;
		isDirectory = false;
		mSize = size;
		mLastModified = lastModified;
	}

	/**
	 * Directory entry: isDirectory keeps its default of true, and mName stays null.
	 */
	public FileInfo(String fileSystem, String directory, boolean canRename, boolean canDelete, boolean canMove) {
		mUUID = UUID.randomUUID().toString();
		mFileSystem = fileSystem;
		mDirectory = directory;
		this.canRename = canRename;
		this.canDelete = canDelete;
		this.canMove = canMove;
		mLastModified = new Date();
	}

	/**
	 * The other entry's Uri, not its file-system name, decides the mode. A copied directory takes
	 * over the three permission flags, while a copied file takes its name through getDisplayName,
	 * which returns mName for files, and leaves the flags at true.
	 */
	public FileInfo(FileInfo other) {
		Uri otherUri = other.getUri();
		mUUID = other.getUuid();
		mLastModified = other.getLastModified();
		mRevision = other.getRevision();
		mCloudId = other.getCloudId();
		if (otherUri != null) {
			mFileSystem = "saf";
			mUri = otherUri;
			isDirectory = false;
			canRename = false;
			canDelete = false;
			canMove = false;
		} else {
			mFileSystem = other.getFileSystem();
			mDirectory = other.getDirectory();
			if (other.isDirectory()) {
				canRename = other.canRename();
				canDelete = other.canDelete();
				canMove = other.canMove();
			} else {
				isDirectory = false;
				mName = other.getDisplayName();
				mSize = other.getSize();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes only what identifies the entry plus revision and cloud id; size, date and permissions
	 * are dropped, so any new field has to be added here and in the parcel constructor at the same
	 * position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUUID);
		dest.writeString(mFileSystem);
		if (mFileSystem.equals("saf")) {
			dest.writeParcelable(mUri, flags);
		} else {
			dest.writeString(mDirectory);
			dest.writeInt(isDirectory ? 1 : 0);
			if (!isDirectory) {
				dest.writeString(mName);
			}
		}
		dest.writeString(mRevision);
		dest.writeString(mCloudId);
	}

	public String getUuid() {
		return mUUID;
	}

	public void setSize(long size) {
		mSize = size;
	}

	public void setUuid(String uuid) {
		mUUID = uuid;
	}

	public void setLastModified(Date date) {
		mLastModified = date;
	}

	/**
	 * A Uri entry matches on file system and Uri alone. Otherwise both sides must be the same kind
	 * with equal file system and directory, and files must also have equal names. UUID, revision,
	 * size and date are ignored.
	 */
	public boolean isSameFile(FileInfo other) {
		if (other == null) {
			return false;
		}
		if (mUri != null) {
			return this.mFileSystem.equals(other.mFileSystem) && this.mUri.equals(other.mUri);
		} else {
			if (this.isDirectory) {
				return other.isDirectory && this.mFileSystem.equals(other.mFileSystem) && this.mDirectory.equals(other.mDirectory);
			} else {
				return !other.isDirectory && this.mFileSystem.equals(other.mFileSystem) && this.mDirectory.equals(other.mDirectory) && this.mName.equals(other.mName);
			}
		}
	}

	public String getFileSystem() {
		return mFileSystem;
	}

	public void setDirectory(String directory) {
		mDirectory = directory;
	}

	/**
	 * Uri entries and directories have no meaningful revision, so only isSameFile applies to them.
	 * For files an empty revision on either side matches anything: "" against "r5" counts as the
	 * same, while "r4" against "r5" does not.
	 */
	public boolean isSameRevision(FileInfo other) {
		if (other == null) {
			return false;
		}
		if (mUri != null || isDirectory) {
			return isSameFile(other);
		}
		return this.isSameFile(other) && (mRevision.length() == 0 || other.mRevision.length() == 0 || mRevision.equals(other.mRevision));
	}

	/**
	 * Results are plus or minus 10 rather than 1, and callers should rely only on the sign. A
	 * directory whose whole path is "." sorts before everything else, then "..". Those are checked
	 * before the directory-before-file rule, so "." versus ".." gives -10 when this entry is ".".
	 * Entries of the same kind then compare by base name, ignoring case.
	 */
	public int compareByName(FileInfo other) {
		if (isDirectory && other.isDirectory) {
			if (getDirectory().equals(".")) {
				return -10;
			}
			if (other.getDirectory().equals(".")) {
				return 10;
			}
			if (getDirectory().equals("..")) {
				return -10;
			}
			if (other.getDirectory().equals("..")) {
				return 10;
			}
		}
		if (isDirectory && !other.isDirectory) {
			return -10;
		}
		if (other.isDirectory && !isDirectory) {
			return 10;
		}
		return getBaseName().compareToIgnoreCase(other.getBaseName());
	}

	public String getDirectory() {
		return mDirectory;
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * Only mixed directory/file pairs go through compareByName, which keeps directories on top.
	 * Pairs of the same kind, directories included, are ordered by base name in reverse, ignoring
	 * case, without the special handling of "." and "..".
	 */
	public int compareByNameDescending(FileInfo other) {
		if (isDirectory ^ other.isDirectory) {
			return compareByName(other);
		}
		return other.getBaseName().compareToIgnoreCase(this.getBaseName());
	}

	public Uri getUri() {
		return mUri;
	}

	public void setRevision(String revision) {
		mRevision = revision == null ? "" : revision;
	}

	/**
	 * Newest first: a later lastModified gives -10. If either side is a directory, the ordering
	 * falls back to compareByName, which also keeps directories ahead of files.
	 */
	public int compareByDate(FileInfo other) {
		if (isDirectory || other.isDirectory) {
			return compareByName(other);
		}
		if (mLastModified.getTime() > other.getLastModified().getTime()) {
			return -10;
		}
		if (mLastModified.getTime() < other.getLastModified().getTime()) {
			return 10;
		}
		return 0;
	}

	/**
	 * For a directory, the path is cut at the last separator if that separator sits at index 2 or
	 * later: "/a/b" gives "/a". An index below 2 yields the root: "/a" has its separator at 0 and
	 * gives "/". A file's parent is simply its directory.
	 */
	public String getParentPath() {
		if (isDirectory) {
			if (this.getDirectory().lastIndexOf(mDirectorySeparator) >= 2) {
				return this.getDirectory().substring(0, this.getDirectory().lastIndexOf(mDirectorySeparator));
			} else {
				return mDirectorySeparator;
			}
		} else {
			return this.getDirectory();
		}
	}

	public void setCloudId(String cloudId) {
		mCloudId = cloudId == null ? "" : cloudId;
	}

	/**
	 * Delegates to isSameRevision, so equal objects also satisfy isSameFile. hashCode reads only
	 * the fields isSameFile compares, which keeps it consistent with equals whatever the revisions
	 * are.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof FileInfo && this.isSameRevision((FileInfo) o);
	}

	/**
	 * Oldest first, the mirror of compareByDate, with the same fallback to compareByName when a
	 * directory is involved.
	 */
	public int compareByDateDescending(FileInfo other) {
		if (isDirectory || other.isDirectory) {
			return compareByName(other);
		}
		if (mLastModified.getTime() > other.getLastModified().getTime()) {
			return 10;
		}
		if (mLastModified.getTime() < other.getLastModified().getTime()) {
			return -10;
		}
		return 0;
	}

	/**
	 * A directory shows its last path segment: "/notes/drafts" gives "drafts", while a trailing
	 * separator, as in "/notes/", gives the empty string. A path without a separator is returned
	 * whole.
	 */
	public String getDisplayName() {
		if (mUri != null) {
			return "external";
		}
		if (isDirectory) {
			if (this.getDirectory().lastIndexOf(mDirectorySeparator) >= 0) {
				return this.getDirectory().substring(this.getDirectory().lastIndexOf(mDirectorySeparator) + 1, this.getDirectory().length());
			} else {
				return this.getDirectory();
			}
		} else {
			return mName;
		}
	}

	/**
	 * Smallest first: a larger size gives 10. Any directory sends the pair to compareByName.
	 */
	public int compareBySize(FileInfo other) {
		if (isDirectory || other.isDirectory) {
			return compareByName(other);
		}
		if (mSize > other.getSize()) {
			return 10;
		}
		if (mSize < other.getSize()) {
			return -10;
		}
		return 0;
	}

	/**
	 * Drops only the last extension, and only when the dot is not the first character: "a.b.md"
	 * gives "a.b", while ".hidden" stays ".hidden". Directories, and files opened by Uri, which have
	 * no name, return their display name unchanged.
	 */
	public String getBaseName() {
		if (!isDirectory && mName != null && mName.lastIndexOf(mNameSeparator) > 0) {
			return mName.substring(0, mName.lastIndexOf(mNameSeparator));
		}
		return getDisplayName();
	}

	/**
	 * Largest first, the reverse of compareBySize.
	 */
	public int compareBySizeDescending(FileInfo other) {
		if (isDirectory || other.isDirectory) {
			return compareByName(other);
		}
		if (mSize > other.getSize()) {
			return -10;
		}
		if (mSize < other.getSize()) {
			return 10;
		}
		return 0;
	}

	/**
	 * The directory "/docs" or "/docs/" with the name "note.md" both give "/docs/note.md". Without
	 * a name, one trailing separator is removed, so "/docs/" gives "/docs" and the root "/" gives
	 * the empty string.
	 */
	public String getFullPath() {
		StringBuilder sb = new StringBuilder(getDirectory());
		if (mName != null) {
			if (!getDirectory().endsWith(mDirectorySeparator)) {
				sb.append(mDirectorySeparator);
			}
			sb.append(mName);
		} else if (getDirectory().endsWith(mDirectorySeparator)) {
			sb.setLength(sb.length() - mDirectorySeparator.length());
		}
		return sb.toString();

	}

	/**
	 * Uses the Uri alone for Uri entries, matching isSameFile, and otherwise sums the hashes of
	 * the file system, the directory and, for files, the name.
	 */
	@Override
	public int hashCode() {
		if (mUri != null) {
			return mUri.hashCode();
		}
		return isDirectory ? mFileSystem.hashCode() + mDirectory.hashCode() : mFileSystem.hashCode() + mDirectory.hashCode() + mName.hashCode();
	}

	/**
	 * Reads the "setting.hideFileExtensions" preference, which defaults to false, on every call,
	 * so a change to the setting applies at once without rebuilding entries.
	 */
	public String getVisibleName() {
		if (mUri != null) {
			return "external";
		}
		return PreferenceManager.getDefaultSharedPreferences(WriterApplication.getContext()).getBoolean("setting.hideFileExtensions", false) ? getBaseName() : getDisplayName();
	}

	public String getUriString() {
		StringBuilder sb = new StringBuilder(mFileSystem);
		sb.append(":/");
		sb.append(getDirectory());
		if (!getDirectory().endsWith(mDirectorySeparator)) {
			sb.append(mDirectorySeparator);
		}
		if (mName != null) {
			sb.append(mName);
		}

		return sb.toString();
	}

	/**
	 * Keeps the dot and takes only the last extension: "a.b.md" gives ".md". Directories give the
	 * empty string.
	 */
	public String getExtension() {
		return !isDirectory ? mName.substring(mName.lastIndexOf("."), mName.length()) : "";
	}

	public long getSize() {
		return mSize;
	}

	public Date getLastModified() {
		return mLastModified;
	}

	public String getRevision() {
		return mRevision;
	}

	public String getCloudId() {
		return mCloudId;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public boolean canRename() {
		return canRename;
	}

	public boolean canDelete() {
		return canDelete;
	}

	public boolean canMove() {
		return canMove;
	}

	/**
	 * Buckets the difference in whole seconds, truncated by integer division. Months count as 30
	 * days (2592000 s) and years as 365 days (31536000 s). For example, 10800 s is below 86400, so
	 * the result is the numbers prefix, then "3", a space and the localized hours-ago text. A past
	 * date after now gives the not-yet text.
	 */
	public static String formatTimeAgo(Date past, Date now) {
		long totalSecs = (now.getTime() - past.getTime()) / 1000;
		if (totalSecs < 0)
			return WriterApplication.getContext().getText(R.string.time_not_yet).toString();
		if (totalSecs < 60)
			return WriterApplication.getContext().getText(R.string.time_just_now).toString();
		if (totalSecs < 2 * 60)
			return WriterApplication.getContext().getText(R.string.time_one_minute_ago).toString();
		if (totalSecs < 45 * 60)
			return WriterApplication.getContext().getText(R.string.time_numbers_prefix).toString() + (totalSecs / 60) + " " + WriterApplication.getContext().getText(R.string.time_minutes_ago).toString();
		if (totalSecs < 90 * 60)
			return WriterApplication.getContext().getText(R.string.time_one_hour_ago).toString();
		if (totalSecs < 24 * 60 * 60)
			return WriterApplication.getContext().getText(R.string.time_numbers_prefix).toString() + (totalSecs / 3600) + " " + WriterApplication.getContext().getText(R.string.time_hours_ago).toString();
		if (totalSecs < 48 * 60 * 60)
			return WriterApplication.getContext().getText(R.string.time_yesterday).toString();
		if (totalSecs < 30 * 24 * 60 * 60)
			return WriterApplication.getContext().getText(R.string.time_numbers_prefix).toString() + (totalSecs / 86400) + " " + WriterApplication.getContext().getText(R.string.time_days_ago).toString();
		if (totalSecs < 60 * 24 * 60 * 60)
			return WriterApplication.getContext().getText(R.string.time_one_month_ago).toString();
		if (totalSecs < 365 * 24 * 60 * 60)
			return WriterApplication.getContext().getText(R.string.time_numbers_prefix).toString() + (totalSecs / 2592000) + " " + WriterApplication.getContext().getText(R.string.time_months_ago).toString();
		if (totalSecs < 2 * 365 * 24 * 60 * 60)
			return WriterApplication.getContext().getText(R.string.time_one_year_ago).toString();
		return WriterApplication.getContext().getText(R.string.time_numbers_prefix).toString() + (totalSecs / 31536000) + " " + WriterApplication.getContext().getText(R.string.time_years_ago).toString();
	}

	/**
	 * Matches the lower-cased end of the whole string, so it works on a full path or Uri string as
	 * well as on a bare name. Null gives false.
	 */
	public static boolean isTextFile(String uri) {
		return uri == null ? false :
			uri.toLowerCase().endsWith(".md") ||
					uri.toLowerCase().endsWith(".mmd") ||
					uri.toLowerCase().endsWith(".mdown") ||
					uri.toLowerCase().endsWith(".markdown") ||
					uri.toLowerCase().endsWith(".txt") ||
					uri.toLowerCase().endsWith(".text") ||
					uri.toLowerCase().endsWith(".readme") ||
					uri.toLowerCase().endsWith(".fountain") ||
					uri.toLowerCase().endsWith(".note") ||
					uri.toLowerCase().endsWith(".write") ||
					uri.toLowerCase().endsWith(".edit") ||
					uri.toLowerCase().endsWith(".read");
	}

	public static boolean isCsvFile(String uri) {
		return uri == null ? false : uri.toLowerCase().endsWith(".csv");
	}

	/**
	 * True exactly when getLanguageByExtension finds a mapping. Unlike isTextFile and isCsvFile,
	 * it has no null check, so the name must not be null.
	 */
	public static boolean isCodeFile(String name) {
		return getLanguageByExtension(name) == null ? false : true;
	}

	/**
	 * The extension is everything after the last dot, lower-cased: "Main.KT" gives "kt" and then
	 * "kotlin". A name without a dot is taken whole, so "mkfile" itself maps to "makefile". A name
	 * ending in a dot gives an empty extension and therefore null.
	 */
	public static String getLanguageByExtension(String uri) {
		String extension = uri.substring(uri.lastIndexOf(".") + 1, uri.length()).toLowerCase();
		switch (extension) {
			case "a51":		return "assembly";
			case "j":		return "objective-j";
			case "ahk":		return "autohotkey";
			case "sld":		return "scheme";
			case "l":		return "lisp";
			case "fun":		return "sml";
			case "ms":		return "maxscript";
			case "h":		return "objective-c";
			case "m":		return "objective-c";
			case "n":		return "nemerle";
			case "p":		return "progress";
			case "mu":		return "mupad";
			case "hb":		return "harbour";
			case "yrl":		return "erlang";
			case "owl":		return "xml";
			case "ksh":		return "shell";
			case "moon":	return "moonscript";
			// "god" has no return of its own and falls through to "irbrc", so both map to "ruby";
			// "fcgi" with "tool" and "hpp" with "cc" below work the same way.
			case "god":
			case "irbrc":	return "ruby";
			case "axi":		return "netlinx";
			case "pl6":		return "perl6";
			case "iced":	return "coffeescript";
			case "druby":	return "mirah";
			case "cljx":	return "clojure";
			case "v":		return "verilog";
			case "gnu":		return "gnuplot";
			case "xsp-config": return "xpages";
			case "y":		return "yacc";
			case "bat":		return "batchfile";
			case "hh":		return "hack";
			case "mumps":	return "m";
			case "sh":		return "shell";
			case "pig":		return "piglatin";
			case "sj":		return "objective-j";
			case "lidr":	return "idris";
			case "rsh":		return "renderscript";
			case "sl":		return "slash";
			case "csd":		return "csound-csd";
			case "brd":		return "eagle";
			case "sp":		return "sourcepawn";
			case "hs":		return "haskell";
			case "chpl":	return "chapel";
			case "fcgi":
			case "tool":	return "shell";
			case "ss":		return "scheme";
			case "styl":	return "stylus";
			case "st":		return "smalltalk";
			case "sma":		return "sourcepawn";
			case "jsb":		return "javascript";
			case "hic":		return "clojure";
			case "scad":	return "openscad";
			case "cfml":	return "coldfusion";
			case "hpp":
			case "cc":		return "c++";
			case "axs":		return "netlinx";
			case "escript":	return "erlang";
			case "dlm":		return "idl";
			case "hx":		return "haxe";
			case "lmi":		return "python";
			case "sls":		return "saltstack";
			case "pas":		return "pascal";
			case "ccp":		return "cobol";
			case "ch":		return "xbase";
			case "cake":	return "coffeescript";
			case "pat":		return "max";
			case "ebuild":	return "sh";
			case "rkt":		return "racket";
			case "ni":		return "i7";
			case "ck":		return "chuck";
			case "cl":		return "opencl";
			case "xrl":		return "erlang";
			case "nl":		return "newlisp";
			case "builder":	return "ruby";
			case "cp":		return "delphi";
			case "pyp":		return "python";
			case "pbi":		return "purebasic";
			case "bzl":		return "python";
			case "ihlp":	return "stata";
			case "rktd":	return "racket";
			case "cr":		return "crystal";
			case "mspec":	return "ruby";
			case "cs":		return "smalltalk";
			case "ktm":		return "kotlin";
			case "cu":		return "cuda";
			case "mkfile":	return "makefile";
			case "maxproj":	return "max";
			case "au3":		return "autoit";
			case "mod":		return "modula-2";
			case "cw":		return "redcode";
			case "eliomi":	return "ocaml";
			case "pyt":		return "python";
			case "prg":		return "xbase";
			case "brs":		return "brightscript";
			case "cy":		return "cycript";
			case "ny":		return "lisp";
			case "pri":		return "qmake";
			case "yy":		return "yacc";
			case "clj":		return "clojure";
			case "ijs":		return "j";
			case "upc":		return "c_cpp";
			case "pluginspec": return "ruby";
			case "kts":		return "kotlin";
			case "pyx":		return "cython";
			case "ik":		return "ioke";
			case "csx":		return "c#";
			case "jake":	return "javascript";
			case "matah":	return "stata";
			case "zep":		return "zephir";
			case "robot":	return "robotframework";
			case "pbt":		return "powerbuilder";
			case "pkb":		return "plsql";
			case "plot":	return "gnuplot";
			case "pro":		return "idl";
			case "for":		return "forth";
			case "p6":		return "perl6";
			case "cjsx":	return "coffeescript";
			case "icl":		return "clean";
			case "clp":		return "clips";
			case "ts":		return "typescript";
			case "gemspec":	return "ruby";
			case "vim":		return "viml";
			case "tu":		return "turing";
			case "jbuilder": return "ruby";
			case "moo":		return "moocode";
			case "psc":		return "papyrus";
			case "rktl":	return "racket";
			case "orc":		return "csound";
			case "cmd":		return "batchfile";
			case "svh":		return "systemverilog";
			case "pck":		return "plsql";
			case "bash":	return "shell";
			case "lisp":	return "newlisp";
			case "hrl":		return "erlang";
			case "prw":		return "xbase";
			case "clw":		return "clarion";
			case "asc":		return "ags";
			case "smt2":	return "smt";
			case "asd":		return "lisp";
			case "do":		return "stata";
			case "dfm":		return "pascal";
			case "db2":		return "sqlpl";
			case "sh-session": return "shellsession";
			case "bsv":		return "bluespec";
			case "cuh":		return "cuda";
			case "pyde":	return "python";
			case "nim":		return "nimrod";
			case "ash":		return "ags";
			case "fpp":		return "fortran";
			case "bones":	return "javascript";
			case "hsc":		return "haskell";
			case "uc":		return "unrealscript";
			case "plb":		return "plsql";
			case "pde":		return "processing";
			case "gyp":		return "python";
			case "mata":	return "stata";
			case "lol":		return "lolcode";
			case "pks":		return "plsql";
			case "adb":		return "ada";
			case "jscad":	return "javascript";
			case "ml4":		return "ocaml";
			case "es6":		return "javascript";
			case "nqp":		return "perl6";
			case "asm":		return "assembly";
			case "rnh":		return "runoff";
			case "jl":		return "julia";
			case "frag":	return "javascript";
			case "tpl":		return "smarty";
			case "maxpat":	return "max";
			case "fan":		return "fantom";
			case "lgt":		return "logtalk";
			case "jq":		return "jsoniq";
			case "idr":		return "idris";
			case "ur":		return "urweb";
			case "decls":	return "blitzbasic";
			case "doh":		return "stata";
			case "js":		return "javascript";
			case "mak":		return "makefile";
			case "tmux":	return "shell";
			case "pb":		return "purebasic";
			case "rno":		return "runoff";
			case "mxt":		return "max";
			case "cfm":		return "coldfusion";
			case "maxhelp":	return "max";
			case "ph":		return "perl";
			case "bats":	return "shell";
			case "el":		return "elisp";
			case "pl":		return "perl6";
			case "em":		return "emberscript";
			case "ado":		return "stata";
			case "pm":		return "perl6";
			case "thy":		return "isabelle";
			case "pls":		return "plsql";
			case "po":		return "pot";
			case "ily":		return "lilypond";
			case "pp":		return "puppet";
			case "plt":		return "gnuplot";
			case "eps":		return "postscript";
			case "dats":	return "ats";
			case "cob":		return "cobol";
			case "es":		return "javascript";
			case "mir":		return "mirah";
			case "ps":		return "postscript";
			case "ads":		return "ada";
			case "exs":		return "elixir";
			case "lhs":		return "lhaskell";
			case "p6l":		return "perl6";
			case "ex":		return "elixir";
			case "nlogo":	return "netlogo";
			case "plx":		return "perl";
			case "als":		return "alloy";
			case "p6m":		return "perl6";
			case "py":		return "python";
			case "lpr":		return "pascal";
			case "cgi":		return "shell";
			case "nasm":	return "assembly";
			case "duby":	return "mirah";
			case "vh":		return "systemverilog";
			case "hats":	return "ats";
			case "bmx":		return "blitzmax";
			case "nsh":		return "nsis";
			case "inc":		return "pawn";
			case "myt":		return "myghty";
			case "cshtml":	return "c#";
			case "r2":		return "rebol";
			case "nsi":		return "nsis";
			case "urs":		return "urweb";
			case "f77":		return "fortran";
			case "r3":		return "rebol";
			case "g4":		return "antlr";
			case "aug":		return "augeas";
			case "4th":		return "forth";
			case "sps":		return "scheme";
			case "com":		return "dcl";
			case "sig":		return "sml";
			case "vhost":	return "nginx";
			case "kt":		return "kotlin";
			case "coffee":	return "coffeescript";
			case "glf":		return "glyph";
			case "erb":		return "ruby";
			case "vark":	return "gosu";
			case "gst":		return "gosu";
			case "sexp":	return "lisp";
			case "dpr":		return "pascal";
			case "frt":		return "forth";
			case "hxsl":	return "haxe";
			case "f03":		return "fortran";
			case "sthlp":	return "stata";
			case "gsx":		return "gosu";
			case "cljc":	return "clojure";
			case "eliom":	return "ocaml";
			case "sql":		return "plsql";
			case "fsi":		return "f#";
			case "scrbl":	return "racket";
			case "kid":		return "genshi";
			case "ino":		return "arduino";
			case "h++":		return "c++";
			case "m4":		return "m4sugar";
			case "cson":	return "coffeescript";
			case "fs":		return "forth";
			case "f08":		return "fortran";
			case "erl":		return "erlang";
			case "sra":		return "powerbuilder";
			case "i7x":		return "i7";
			case "fx":		return "flux";
			case "fy":		return "fancy";
			case "psd1":	return "powershell";
			case "fancypack": return "fancy";
			case "cl2":		return "clojure";
			case "aj":		return "aspectj";
			case "sats":	return "ats";
			case "mcr":		return "maxscript";
			case "proto":	return "protobuf";
			case "al":		return "perl";
			case "veo":		return "verilog";
			case "cpp":		return "c++";
			case "ll":		return "llvm";
			case "chs":		return "c2hs";
			case "pod":		return "perl";
			case "udo":		return "csound";
			case "mustache": return "django";
			case "command":	return "shell";
			case "agc":		return "assembly_x86";
			case "cps":		return "delphi";
			case "f90":		return "fortran";
			case "as":		return "actionscript";
			case "lvproj":	return "labview";
			case "ecl":		return "eclipse";
			case "ls":		return "livescript";
			case "rpy":		return "ren'py";
			case "fth":		return "forth";
			case "gml":		return "c_cpp";
			case "fsx":		return "f#";
			case "mss":		return "cartocss";
			case "rb":		return "ruby";
			case "gd":		return "gap";
			case "nginxconf": return "nginx";
			case "scd":		return "supercollider";
			case "ly":		return "lilypond";
			case "sce":		return "scilab";
			case "mli":		return "ocaml";
			case "f95":		return "fortran";
			case "ftl":		return "freemarker";
			case "rg":		return "rouge";
			case "cpy":		return "cobol";
			case "eclass":	return "sh";
			case "gi":		return "gap";
			case "yap":		return "prolog";
			case "cxx":		return "c++";
			case "ps1":		return "powershell";
			case "sch":		return "eagle";
			case "6pl":		return "perl6";
			case "rl":		return "ragel-rb";
			case "mll":		return "ocaml";
			case "gms":		return "gams";
			case "ipf":		return "igor";
			case "sci":		return "scilab";
			case "tst":		return "scilab";
			case "6pm":		return "perl6";
			case "xpl":		return "xproc";
			case "pwn":		return "pawn";
			case "gp":		return "gnuplot";
			case "srt":		return "lisp";
			case "sru":		return "powerbuilder";
			case "djs":		return "dogescript";
			case "gs":		return "javascript";
			case "rs":		return "renderscript";
			case "bb":		return "bitbake";
			case "scm":		return "scheme";
			case "tsx":		return "typescript";
			case "srw":		return "powerbuilder";
			case "pogo":	return "pogoscript";
			case "feature":	return "cucumber";
			case "psm1":	return "powershell";
			case "sco":		return "csound-sco";
			case "pxd":		return "cython";
			case "boot":	return "clojure";
			case "lsp":		return "lisp";
			case "emacs":	return "elisp";
			case "cljs":	return "clojure";
			case "dcl":		return "clean";
			case "podsl":	return "lisp";
			case "xi":		return "logos";
			case "nut":		return "squirrel";
			case "cbl":		return "cobol";
			case "cljscm":	return "clojure";
			case "ahkl":	return "autohotkey";
			case "mk":		return "makefile";
			case "ml":		return "sml";
			case "mm":		return "objective-c++";
			case "flex":	return "jflex";
			case "d":		return "dtrace";
			case "xm":		return "logos";
			case "pxi":		return "cython";
			case "mo":		return "modelica";
			case "mly":		return "ocaml";
			case "purs":	return "purescript";
			case "swift":	return "swift";
		}
		// Any extension not listed ends up here, and isCodeFile reads the null as "not a code
		// file".
		return null;
	}
}
