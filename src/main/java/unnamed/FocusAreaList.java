package unnamed;

import java.io.IOException;

/**
 * The focusable areas of a binary page (opcodes 101-150 of the page body): where each area record
 * starts in the page stream. The records themselves are read from PaintPage.sectionReader.
 */
public final class FocusAreaList {
    private final int[] offsets;

    private int count;

    private final PaintPage document;

    public FocusAreaList(int size, PaintPage document) {
        this.offsets = new int[size];
        this.document = document;
    }

    public final int sizeInBytes() {
        return 12 + (this.offsets.length << 2);
    }

    /**
     * Registers the area record found at the given offset and returns its size, or -1 when the list is full.
     */
    public final int parseEntry(int opcode, int offset) throws IOException {
        if (this.count >= this.offsets.length) {
            return -1;
        }
        int size = ElementMetrics.measureTag(opcode, offset, this.document.sectionReader);
        this.document.sectionReader.setEntryOffset(offset, size);
        this.offsets[this.count++] = offset;
        return size;
    }

    /**
     * The offset of area index in the page stream, -1 past the last one.
     */
    public final int getRecordOffset(int index) {
        if (index < 0 || index >= this.count) {
            return -1;
        }
        return this.offsets[index];
    }
}
