/*
 * Reads and edits region files directly, using the location table in the first sector and the
 * timestamp table in the second. raw() returns one chunk's length-prefixed bytes, data()
 * decompresses them and parses the tag, and hash() fingerprints them so the same bytes can be
 * recognised later. clear() zeroes a chunk's two table entries, and empty() then tells whether any
 * location remains in the file. Every method is static and opens and closes the file on each call.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.core.store.nbt.Nbt;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reading and editing a region folder directly, without the server's chunk loader.
 * <p>
 * Only gzip, zlib and uncompressed chunks are read; any other compression reads as empty.
 */
public final class RegionFiles
{
	/** One sector of a region file. */
	static final int SECTOR = 4096;

	/** The number of four-byte locations in a region's table. */
	static final int CHUNKS = 1024;

	/**
	 * Only static helpers, so no instances.
	 */
	private RegionFiles()
	{
	}

	/** The <em>file name</em> of the region a chunk lives in. */
	public static String name(int regionX, int regionZ)
	{
		return "r." + regionX + "." + regionZ + ".mca";
	}

	/** Where a chunk sits in its region's location table. */
	static int index(int chunkX, int chunkZ)
	{
		// Each axis is taken modulo 32: chunk (33, -1) gives 1 + 31 * 32 = 993.
		return (chunkX & 31) + (chunkZ & 31) * 32;
	}

	/** The region file a chunk lives in. */
	public static Path file(Path folder, int chunkX, int chunkZ)
	{
		// The shift floors, so chunk -1 falls in region -1 and chunk 32 in region 1.
		return folder.resolve(RegionFiles.name(chunkX >> 5, chunkZ >> 5));
	}

	/** The chunk's compressed bytes plus its five-byte header, exactly as they sit in the file. */
	public static Optional<byte[]> raw(Path folder, int chunkX, int chunkZ) throws IOException
	{
		Path file = RegionFiles.file(folder, chunkX, chunkZ);
		// A file shorter than two sectors lacks the full location and timestamp tables, so it is
		// treated as holding no chunk.
		if (!Files.isRegularFile(file) || Files.size(file) < 2L * SECTOR)
		{
			return Optional.empty();
		}

		try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"))
		{
			in.seek(4L * RegionFiles.index(chunkX, chunkZ));
			int location = in.readInt();
			if (location == 0)
			{
				return Optional.empty();
			}

			// The top three bytes give the starting sector and the low byte, the sector count, is
			// ignored: location 0x00000201 starts at sector 2, byte 8192.
			long offset = (long) (location >>> 8) * SECTOR;
			if (offset + 5L > in.length())
			{
				return Optional.empty();
			}

			in.seek(offset);
			// The stored length covers the compression byte plus the compressed data that follow
			// it.
			int length = in.readInt();

			/* A length that is not positive or runs past the end of the file marks a damaged entry. */
			if (length <= 0 || offset + 4L + length > in.length())
			{
				return Optional.empty();
			}

			// The result is the four length bytes followed by length bytes of data, so the
			// compression byte lands at index 4, where data() reads it.
			byte[] out = new byte[4 + length];
			ByteBuffer.wrap(out).putInt(length);
			in.readFully(out, 4, length);
			return Optional.of(out);
		}
	}

	/** Read a chunk's tag, for the parts that are not blocks. */
	public static Optional<Map<String, Object>> data(byte[] raw) throws IOException
	{
		if (raw.length < 5)
		{
			return Optional.empty();
		}

		// The low seven bits give the compression type and the high bit marks an external chunk.
		int compression = raw[4] & 0x7f;

		/* An external chunk lives beside the region file and is not followed from here. */
		if ((raw[4] & 0x80) != 0)
		{
			return Optional.empty();
		}

		InputStream body = new java.io.ByteArrayInputStream(raw, 5, raw.length - 5);
		final InputStream stream = switch (compression)
		{
			case 1 -> new java.util.zip.GZIPInputStream(body);
			case 2 -> new java.util.zip.InflaterInputStream(body);
			case 3 -> body;
			// Type 3 is read uncompressed; any other type reads as empty.
			default -> null;
		};
		if (stream == null)
		{
			return Optional.empty();
		}

		try (InputStream in = stream)
		{
			return Optional.of(Nbt.read(in.readAllBytes()));
		}
	}

	/** What proves the prune saw the same bytes the operator read. */
	public static String hash(Optional<byte[]> raw)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// An absent chunk is hashed as an empty array, so every absent entry gives the same
			// hash.
			return HexFormat.of().formatHex(digest.digest(raw.orElse(new byte[0])));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-256 is missing", e);
		}
	}

	/**
	 * Forget these chunks: zero their location and timestamp in the region file, in place.
	 * <p>
	 * The sectors stay where they were; a zero location marks a chunk as absent.
	 */
	public static void clear(Path file, List<int[]> chunks) throws IOException
	{
		if (!Files.isRegularFile(file) || Files.size(file) < 2L * SECTOR)
		{
			return;
		}

		try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw"))
		{
			for (int[] c : chunks)
			{
				// The location entry sits at 4 * i in the first sector and the timestamp at the
				// same offset in the second.
				int i = index(c[0], c[1]);
				out.seek(4L * i);
				out.writeInt(0);
				out.seek(SECTOR + 4L * i);
				out.writeInt(0);
			}
			// The sync forces the zeroed entries to disk before the method returns.
			out.getFD().sync();
		}
	}

	/** True if no chunk in the region still holds a location, so the file itself can go. */
	public static boolean empty(Path file) throws IOException
	{
		// A missing file, or one too short to hold the location table, counts as empty.
		if (!Files.isRegularFile(file) || Files.size(file) < SECTOR)
		{
			return true;
		}

		try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"))
		{
			// Reads the 1024 location entries in order from the start of the file and stops at the
			// first nonzero one.
			for (int i = 0; i < CHUNKS; i++)
			{
				if (in.readInt() != 0)
				{
					return false;
				}
			}
			return true;
		}
	}
}
