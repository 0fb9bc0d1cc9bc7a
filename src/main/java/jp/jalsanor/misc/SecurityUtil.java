package jp.jalsanor.misc;

/**
 * The stored form of downloaded page images and audio files.
 */
public class SecurityUtil {

	/**
	 * A complete, empty ID3v2 tag of 16 bytes (10-byte header, 6 bytes of padding).
	 */
	private static final byte[] HEADER = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0};

	/**
	 * Returns the data behind a 16-byte header and otherwise unchanged: page images are decoded
	 * from byte 16 of the stored file (Book.getPageImageOfPage), and audio files are played
	 * straight from the stored file (BookReaderActivity.playAudioForPage), where audio decoders
	 * skip the header as a leading ID3 tag.
	 */
	public static byte[] defaultEncrypt(byte[] data) {
		byte[] result = new byte[HEADER.length + data.length];
		System.arraycopy(HEADER, 0, result, 0, HEADER.length);
		System.arraycopy(data, 0, result, HEADER.length, data.length);
		return result;
	}
}
