/*
 * Guards one file path with a version counter held under a lock, so only the most recently issued
 * Accessor can read, write, size or delete it. Each newAccessor call bumps the version and gives
 * the accessor that value, which makes every earlier accessor fail with ERROR_TOKEN_INVALID. A
 * "final" call bumps the version again after its check, so the accessor performs that one
 * operation and is then retired. Each operation checks the token and does its file I/O while still
 * holding the lock. Negative results are the error codes below; other results are byte counts or
 * sizes.
 */
package com.evrovan.speech.framework.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ConcurrentFile {
	public static final int ERROR_GENERAL_FILE_IO = -1;
	public static final int ERROR_TOKEN_INVALID = -2;
	public static final int ERROR_NO_SUCH_FILE = -3;
	public static final int ERROR_NO_INVALID_POS = -4;

	// An accessor stays valid only while its token matches the file's current version.
	public class Accessor {
		/**
		 * Compared against mVersion on every call; it is set to -1 by invalidate.
		 */
		private long mToken;

		private Accessor(long token) {
			mToken = token;
		}

		public int read(byte[] buff, int offset, int len, int position) {
			return ConcurrentFile.this.read(this, buff, offset, len, position, false);
		}

		public int readFinal(byte[] buff, int offset, int len, int position) {
			return ConcurrentFile.this.read(this, buff, offset, len, position, true);
		}

		public long write(byte[] buff, int offset, int len, int position) {
			return ConcurrentFile.this.write(this, buff, offset, len, position, false);
		}

		public long writeFinal(byte[] buff, int offset, int len, int position) {
			return ConcurrentFile.this.write(this, buff, offset, len, position, true);
		}

		public long getFileSize() {
			return ConcurrentFile.this.getFileSize(this, false);
		}

		public long getFileSizeFinal() {
			return ConcurrentFile.this.getFileSize(this, true);
		}

		public int delete() {
			return ConcurrentFile.this.delete(this, false);
		}

		public void invalidate() {
			ConcurrentFile.this.invalidate(this);
		}
	}

	private final Object mLock;
	private final String mPath;
	private final boolean mAutoCreate;

	private long mVersion = 0;

	public ConcurrentFile(String path, Object lock) {
		this(path, lock, true);
	}

	public ConcurrentFile(String path, Object lock, boolean autoCreate) {
		mPath = path;
		// With a null lock, calls are serialized only within this instance. Passing a shared lock
		// serializes every instance built with that same object.
		mLock = lock != null ? lock : new Object();
		mAutoCreate = autoCreate;
	}

	public Accessor newAccessor() {
		synchronized (mLock) {
			return new Accessor(incrVersionNoLock());
		}
	}

	/**
	 * Callers must already hold mLock.
	 */
	private long incrVersionNoLock() {
		return ++mVersion;
	}

	private long getVersionNoLock() {
		return mVersion;
	}

	public long getFileSize(Accessor acc, boolean finalAccess) {
		synchronized (mLock) {
			if (acc.mToken != getVersionNoLock()) {
				return ERROR_TOKEN_INVALID;
			}
			File target = new File(mPath);
			if (!target.exists()) {
				return ERROR_NO_SUCH_FILE;
			}
			// The existence check comes before the bump, so a missing file leaves the accessor
			// valid. read and write bump first, so their I/O failures still retire a final
			// accessor.
			if (finalAccess) {
				incrVersionNoLock();
			}
			return target.length();
		}
	}

	private int delete(Accessor acc, boolean finalAccess) {
		synchronized (mLock) {
			if (acc.mToken != getVersionNoLock()) {
				return ERROR_TOKEN_INVALID;
			}
			if (finalAccess) {
				incrVersionNoLock();
			}
			// Returns 0 on success. Any false from File.delete, such as a missing file, maps to
			// ERROR_GENERAL_FILE_IO.
			return new File(mPath).delete() ? 0 : ERROR_GENERAL_FILE_IO;
		}
	}

	private int read(Accessor acc, byte[] buff, int offset, int len, int position, boolean finalAccess) {
		synchronized (mLock) {
			if (acc.mToken != getVersionNoLock()) {
				return ERROR_TOKEN_INVALID;
			}
			if (finalAccess) {
				incrVersionNoLock();
			}
			return doRead(buff, offset, len, position);
		}
	}

	private long write(Accessor acc, byte[] buff, int offset, int len, int position, boolean finalAccess) {
		synchronized (mLock) {
			if (acc.mToken != getVersionNoLock()) {
				return ERROR_TOKEN_INVALID;
			}
			if (finalAccess) {
				incrVersionNoLock();
			}
			return doWrite(buff, offset, len, position);
		}
	}

	private int doRead(byte[] buff, int offset, int len, int position) {
		File file = new File(mPath);
		if (!file.exists()) {
			return ERROR_NO_SUCH_FILE;
		}

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(mPath, "r");
			// The position must fall inside existing content. For a 10-byte file, 0 to 9 are
			// accepted and 10 is rejected. The result may be fewer than len bytes.
			if ((position >= raf.length()) || (position < 0)) {
				return ERROR_NO_INVALID_POS;
			}
			raf.seek(position);
			return raf.read(buff, offset, len);
		} catch (IOException e) {
			e.printStackTrace();
			return ERROR_GENERAL_FILE_IO;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true only when it actually created directories. Returns false for a null parent (a
	 * path with no directory part) or an existing path.
	 */
	private boolean createDirs(String filePath) {
		if (filePath == null) {
			return false;
		}
		File pathThere = new File(filePath);
		boolean needCreate = !pathThere.exists() && !pathThere.isDirectory();
		if (needCreate) {
			return pathThere.mkdirs();
		} else {
			return false;
		}
	}

	private long doWrite(byte[] buff, int offset, int len, int position) {
		File file = new File(mPath);
		if (!file.exists()) {
			if (mAutoCreate) {
				try {
					// The result is ignored. If the parent is still missing, createNewFile throws
					// and the method returns ERROR_GENERAL_FILE_IO.
					createDirs(file.getParent());
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return ERROR_GENERAL_FILE_IO;
				}
			} else {
				return ERROR_NO_SUCH_FILE;
			}
		}

		long total = ERROR_GENERAL_FILE_IO;
		RandomAccessFile raf = null;
		int originSize = 0;
		try {
			raf = new RandomAccessFile(mPath, "rw");
			originSize = (int) raf.length();
			// Unlike read, position may equal the length, which appends. For a 10-byte file, 10
			// appends and 11 is rejected.
			if ((position > raf.length()) || (position < 0)) {
				return ERROR_NO_INVALID_POS;
			}
			raf.seek(position);
			raf.write(buff, offset, len);
			// Yields the resulting file length. With 10 bytes, position 8 and len 5 give 13;
			// position 2 and len 3 give 10. If an IOException occurs, total stays
			// ERROR_GENERAL_FILE_IO.
			total = Math.max(originSize, position + len);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return total;
	}

	private void invalidate(Accessor acc) {
		synchronized (mLock) {
			// -1 never matches, because versions start at 1 and only increase.
			acc.mToken = -1;
		}
	}
}
