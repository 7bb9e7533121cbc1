/*
 * Counts how often each pair of non-negative shorts is recorded, and turns those counts into
 * time-stamped parameter strings that stay stored until removed by time key. Pairs go into a
 * shared singleton's counts table through recordPair. buildParameterString moves the counts into
 * the static entries table under a hex time key and clears them. removeKeys then drops the entries
 * whose time keys are passed back.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class HeaderRegistry {
	private static Hashtable entries = new Hashtable(); 
	public IntKeyTable counts = new IntKeyTable();
	private static HeaderRegistry instance;
	
	private HeaderRegistry(){}
	
	public static final HeaderRegistry getInstance(){
		if(instance == null){
			instance = new HeaderRegistry();
		}
		return instance;
	}
	
	/**
	 * A negative half is ignored. The packed key fits in 31 bits: index 3, value 5 gives 0x30005.
	 */
	public final void recordPair(short index, short value){
		if(index >= 0 && value >= 0){
			incrementCount(index << 16 | value);
		}
	}
	
	public final String buildParameterString(){
		Integer val;
		int[] keys = counts.keyArray();
		long key;
		StringBuffer buf = new StringBuffer();
		String time = currentTimeHex();
		StringBuffer headerParams = new StringBuffer(time);
		for(int i=0;i<keys.length;i++){
			if((val = (Integer) counts.getInt(keys[i]))!= null){
				// The count takes the low 8 bits and is capped at 255. Key 0x30005 seen twice
				// becomes 0x3000502.
				key = (long) keys[i] << 8 | Math.min(val.intValue(), 0xFF);
				headerParams.append(",").append("0x").append(Long.toHexString(key));
			}
		}
		if(keys.length>0){
			// Saved only when pairs were counted, so a call with no new pairs adds nothing and
			// only returns the stored entries.
			entries.put(time,headerParams.toString());
			counts.clear();
		}
		// Each stored entry is followed by ';', in Hashtable enumeration order rather than time
		// order.
		Enumeration e = entries.elements();
		while(e.hasMoreElements()){
			buf.append((String) e.nextElement()).append(';');
		}
		return buf.toString();
	}
	/**
	 * Takes a comma-separated list of the hex time keys that buildParameterString used. Unknown
	 * keys are skipped.
	 */
	public final void removeKeys(String keys){
		if(keys != null && keys.length() != 0 ){
			String[] keysAr = StringUtil.splitByString(keys,",");
			for(int i=0;i<keysAr.length;i++){
				if(entries.get(keysAr[i]) != null){
					entries.remove(keysAr[i]);
				}
			}
		}
	}
	private String currentTimeHex(){
		return Integer.toHexString((int) System.currentTimeMillis() );
	}
	
	private void incrementCount(int requestKey){
		Integer count;
		int temp = 1;
		if((count = (Integer) counts.getInt(requestKey)) != null){
			temp += count.intValue();
		}
		counts.putValue(requestKey,new Integer(temp));
	}
}
