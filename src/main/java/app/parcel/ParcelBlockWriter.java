package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import app.collection.CacheMap;

/**
 * Writes keyed blocks into a Parcel. Each block has a header of a size int and then a key int.
 * offsets records where each key's header starts, so its size can be patched in later.
 */
public final class ParcelBlockWriter extends NavItemListener {

    public final Parcel parcel;
    public final int end;
    public final int start;
    public final String indent;
    public final SparseIntArray offsets = new SparseIntArray();

    public int currentKey = -1;
    public int peekKey = -1;
    public int position;

    public ParcelBlockWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new CacheMap(), new CacheMap(), new CacheMap());
    }

    public ParcelBlockWriter(Parcel parcel, int start, int end, String ind, CacheMap readCache, CacheMap writeCache, CacheMap classCache) {
        super(readCache, writeCache, classCache);

        this.parcel = parcel;
        this.start = start;
        this.end = end;
        position = start;

        indent = ind;
    }

    @Override
    public final ParcelBlockWriter createNested() {
        Parcel source = parcel;
        int dataPosition = source.dataPosition();
        int current = position;
        // If this writer has moved past start, the nested writer is bounded by the current
        // position; otherwise by this writer's end.
        int nestedEnd = (current != start) ? current : end;
        String nestedIndent = indent + "  ";

        return new ParcelBlockWriter(source, dataPosition, nestedEnd, nestedIndent, readCache, writeCache, classCache);

    }

    @Override
    public final boolean seekTo(int key) {
        while (true) {
            // Past the end no more headers are read, so only the last peeked key can still match.
            if (position >= end) {
                return (peekKey == key);
            }
            if (peekKey == key) {
                return true;
            }
            // blocks are scanned in order; stop once the peeked key is past the requested one
            if (peekKey > key) {
                return false;
            }
            int blockStart = position;
            Parcel source = parcel;
            source.setDataPosition(blockStart);
            int blockSize = source.readInt();
            peekKey = source.readInt();
            // The stored size counts from the header start. A block at 100 with size 24 puts the
            // next header at 124. The last block's size is never patched (0): it runs to the end.
            position = (blockSize != 0) ? blockStart + blockSize : end;
        }
    }

    @Override
    public final void startEntry(int key) {
        int previous = currentKey;
        SparseIntArray ofs = offsets;
        Parcel parc = parcel;
        // back-patch the size of the previous block before starting a new one
        if (previous >= 0) {
            int blockStart = ofs.get(previous);
            int current = parc.dataPosition();
            parc.setDataPosition(blockStart);
            parc.writeInt(current - blockStart);
            parc.setDataPosition(current);
        }
        currentKey = key;
        // A repeated key replaces its earlier offset.
        ofs.put(key, parc.dataPosition());
        // block header: size placeholder, then the key
        parc.writeInt(0);
        parc.writeInt(key);
    }

}
