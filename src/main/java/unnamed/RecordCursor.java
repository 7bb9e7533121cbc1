package unnamed;

import java.io.IOException;

public final class RecordCursor implements FormField {    
    private int recordIndex;
    
    public int extra;

    private RecordCursor nextCursor;    
    
    private final ControlList owner;
    
    public RecordCursor(ControlList owner) {
        this(owner, -1, -1);
    }
    
    public RecordCursor(ControlList owner,
                        int recordIndex, int extra) {
        this.owner = owner;
        
        this.recordIndex = recordIndex;
        this.extra = extra;
    }

    public final void setIndex(int index) {
        recordIndex = index;
        // reset associated index
        extra = -1;
    }    
    
    private RecordCursor siblingAt(int index) {
        if (nextCursor == null)
            nextCursor = new RecordCursor(owner);

        nextCursor.setIndex(index);
        
        return nextCursor;
    }
    
    public final String getHref() {
        return null;
    }
    
    public final void setValue(String text) {
        ControlList.getDocument(owner).commitText(this, text);
    }
    
    public final String getValue() {
        return ControlList.getDocument(owner).getFieldText(this);
    }

    public final void setAltText(String label) {
        ControlList.getDocument(owner).setFieldText(this, label);
    }
    
    public final long getSizeHint() {
        return -1L;
    }
    
    public final String getInitialValue() {
        try {
            return owner.getDisplayText(recordIndex);
        } catch (IOException ioe) {}
        
        return null;
    }
    
    public final String getTarget() {
        return null;
    }
    
    public final int getMaxLength() {
        return owner.readIntAttr(recordIndex, 22);
    }
    
    public final String getFragment() {
        return null;
    }
    
    public final boolean isMultiple() {
        if (owner.readByteAttr(recordIndex, 12) == 1)
            return true;
        
        return false;
    }
     
    public final int getOptionCount() {
        return owner.readShortAttr(recordIndex, 21);
    }
    
    public final FormField getOption(int child) {
        child += 1;
        
        return siblingAt(recordIndex + child);        
    }
    
    /**
     * @param child zero based child index
     */
    public final int copyValue(int child, char[] buffer) {
        int valueLength = 0;
        
        try {
            child += 1;
            
            int childRecord = recordIndex + child;
            
            ByteStream buffStream = ControlList.getDocument(owner).sectionReader;
            
            int offset = ControlList.getOffsets(owner)[childRecord];
        
            int length = ElementMetrics.measureTag(owner.getTypeCode(childRecord),
                                        ControlList.getOffsets(owner)[childRecord],
                                        buffStream);
        
            int valueOffset = ControlList.findChildOf(owner, offset + 3, length,
                                        20);
            valueLength = ControlList.getDocument(owner).sectionReader.readShort(++valueOffset); valueOffset+= 2;
            
            if (valueLength <= buffer.length)  
                valueLength = ControlList.getDocument(owner).sectionReader.readCharsAt(valueOffset, valueLength, buffer);
                
        } catch (IOException ioe) {
            valueLength = 0;
        }
       
        return valueLength;
    }
        
    /**
     * @param child zero based child index
     */
    public final boolean isSelected(int child) {
        child += 1;
        
        boolean selectable = false;
        
        if (getTag() == 11729) {
            int childRecord = recordIndex + child;
          
            selectable = owner.document.isCheckedBox(siblingAt(childRecord));
        }
        
        return selectable;
    }
      
    /**
     * @param child zero based child index
     */
    public final void setSelected(int child, boolean checked) {
        child += 1;
        
        if (getTag() == 11729) {
            int childRecord = recordIndex + child;
            
            ControlList.getDocument(owner).setCheckedFlag(siblingAt(childRecord), checked);
            
            if (!isMultiple() && checked) {
                int count = getOptionCount();
                
                for (int i = 1; i <= count; i++) {
                    if (i == child) continue;
                    
                    ControlList.getDocument(owner).setCheckedFlag(siblingAt(recordIndex + i), false);
                }
                
                ControlList.getDocument(owner).setCheckedFlag(siblingAt(recordIndex), false); 
            }
        }
    }
    
    public final boolean isSelected() {
        if (owner.readByteAttr(recordIndex, 27) == 1)
            return true;
        
        return false;
    }

    public final int getX(int child) {
        return 0;
    }
    
    public final int getY(int child) {
        return 0;
    }
    
    public final Object getKey() {
        return new Integer(recordIndex);
    }
    
    public final int getTag() {
        switch (owner.getTypeCode(recordIndex)) {
            case 151:
        	return 3137;
        	
            case 153:
            case 154:
            case 155:
            case 156:
        	if (owner.readByteAttr(recordIndex, 9) == 1)
        	    return 11844;
        	
        	return 11667;
        	
            case 157:
        	return 11729;
        	
            case 158:
        	return 12554;
        }
       
        return -1;
    }
    
    public final int getInputType() {
        switch (owner.getTypeCode(recordIndex)) {
            case 153:
        	if (owner.readByteAttr(recordIndex, 10) == 1)
        	    return 2;
        	
        	return 1;
        	
            case 154:
        	return 4;
        	
            case 155:
        	return 3;
        	
            case 156:
        	if (owner.readByteAttr(recordIndex, 11) == 1)
        	    return 6;
        	
        	return 5;
        }
       
        return -1;        
    }
    
    public final String getName() {
        return owner.readStringAttr(recordIndex, 18);
    }
    
    public final String getFieldName() {
        return getName();
    }
 
    public final boolean isDefault() {
        if (owner.readByteAttr(recordIndex, 19) == 1)
            return true;
        
        return false;
    }
    
    public final FormField findByKey(Object span) {
        if (span instanceof Integer)
            return siblingAt(((Integer) span).intValue());
        
        return null;
    }
   
    public final String getDescription() {
            return  owner.readStringAttr(recordIndex, 20);
    }
    
    public final boolean isExpanded() {
        if (owner.readByteAttr(recordIndex, 8) == 1)
            return true;
        
        return false;
    }
    
    public final boolean isFocusable() {
        if (owner.readByteAttr(recordIndex, 30) == 1) 
	    return true;
	
	return false;
    }
    
    public final boolean isDisabled() {
        if (owner.readByteAttr(recordIndex, 29) == 1)
            return true;
        
        return false;
    }
    
    public final boolean isRequired() {
        if (owner.readByteAttr(recordIndex, 1) == 1)
            return true;
        
        return false;
    }
    
    public final boolean isMultiValued() {
        if (owner.readByteAttr(recordIndex, 2) == 1)
            return true;
        
        return false;
    }
    
    public final boolean isFixed() {
        if (owner.readByteAttr(recordIndex, 3) == 1)
            return true;
        
        return false;
    }
    
    public final boolean isChecked() {
        if (owner.readByteAttr(recordIndex, 5) == 1)
            return true;
        
        return false;
    }
    
    public final boolean isLocked() {
        if (owner.readByteAttr(recordIndex, 4) == 1)
            return true;
        
        return false;
    }
    
    public final boolean isToggled() {
        return isChecked();
    }
    
    public final boolean isFrozen() {
        return isLocked();
    }
 
    public final void markModified() {
                
    }
    
    public final boolean hasContent() {
        if (owner.readShortAttr(recordIndex, 13) == -1 &&
            owner.readStringAttr(recordIndex, 14) == null)
            return false;
        
        return true;
    }
   
    public final int getId() {
        return owner.readShortAttr(recordIndex, 17);
    }
    
    public final boolean isReadOnly() {
        if (owner.readByteAttr(recordIndex, 28) == 1)
            return true;
        
        return false;
    }    
 
    public final String getAction() {
        return null;
    }
    
    public final boolean equals(Object other) {
        if (other != null && other instanceof RecordCursor &&
            ((RecordCursor) other).recordIndex == recordIndex)
            return true;
        
        return false;
    }     
    
    public final void setAutoFilled(boolean state) {
        if (state)
            ControlList.setFocusIndex(owner, recordIndex);
        else if (ControlList.getFocusIndex(owner) == recordIndex)
            ControlList.setFocusIndex(owner, -1);
    }
    
    /**
     * Tells whether this record holds the owner's focus.
     */
    public final boolean matches(FormField other) {
        if (ControlList.getFocusIndex(owner) == recordIndex)
            return true;
                
        return false;
    }
    
    /**
     * Parses the records bound to this cursor
     */
    public final void invalidate() {
        if (extra > 0) 
            owner.parseRecord(extra);

        Object index;
        // check whether we have to parse
        if ((index = ControlList.getKeyIndex(owner).get(new Integer(recordIndex))) != null)
            owner.parseRecord(((Integer) index).intValue());
    }    

    /**
     * Records carry no link index: links with a hot area are
     * dispatched by ControlList itself.
     */
    public final int getIndex() {
        return -1;
    }

    /**
     * Initial contents of a multi-line input
     */
    public final String getText() {
        return getInitialValue();
    }

    public final boolean isEnabled() {
        return !isDisabled();
    }

    // The records of a binary page hold no script, target or
    // submit attributes: the server handles those itself.

    public final boolean hasAction() {
        return false;
    }

    public final boolean isLive() {
        return false;
    }

    public final boolean isAutoSubmit() {
        return false;
    }

    public final boolean isFileInput() {
        return false;
    }

    public final boolean hasTarget() {
        return false;
    }

    public final boolean hasChangeHandler() {
        return false;
    }

    public final boolean isActive() {
        return false;
    }

    public final boolean isBackLink() {
        return false;
    }

    public final boolean isExternal() {
        return false;
    }

    public final boolean isReload() {
        return false;
    }

    public final boolean isDownloadable() {
        return false;
    }

    public final boolean isActionable() {
        return false;
    }
}
