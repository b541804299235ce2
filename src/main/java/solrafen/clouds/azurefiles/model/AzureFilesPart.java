/*
 * Models one part of an Azure Files upload by its index, byte offset, size and name. Static
 * helpers build zero-padded block ids and part names, and test whether a part lies wholly inside a
 * transfer section. Parts compare by offset, so sorted sets hold them in file-position order.
 */
package solrafen.clouds.azurefiles.model;

import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.TransferSection;

public class AzureFilesPart extends TransferPart implements Comparable<AzureFilesPart> {
	
	public static final int BLOCK_ID_LENGTH = 6;
	public static final char PART_NAME_SEPARATOR_CHAR = '_';
	public static final String PART_NAME_SEPARATOR = PART_NAME_SEPARATOR_CHAR + "";
	
	/**
	 * Left-pads the number with zeros to six characters, so 42 becomes "000042". Numbers that are
	 * already six or more characters long are left unchanged.
	 */
	static String toBlockId(int pBlockId) {
		StringBuilder result = new StringBuilder(pBlockId + "");
		while (result.length() < BLOCK_ID_LENGTH) {
			result.insert(0, '0');
		}			
		return result.toString();
	}
	
	static int fromBlockId(String pBlockId) {
		if (pBlockId == null) {
			throw new NullPointerException("Null block id is not allowed.");
		}
		return Integer.parseInt(pBlockId.trim());
	}
	
	/**
	 * Colons in the transfer id become underscores, and the padded index is appended after a
	 * separator: id "a:b" with index 3 gives "a_b_000003". A null id yields only "000003".
	 */
	public static String toTransferPartName(String pTransferId, int pPartIndex) {
		String id = "";
		if (pTransferId != null) {
			id = pTransferId.replace(':', PART_NAME_SEPARATOR_CHAR) + PART_NAME_SEPARATOR;
		}
		return id + toBlockId(pPartIndex);
	}
	
	static boolean inSection(TransferSection pSection, AzureFilesPart p) {
		if (pSection == null) {throw new IllegalArgumentException("Null section not allowed.");}
		if (p == null) {return false;}
		// The part must start inside the section and end at or before the section's end. For a
		// section at 100 with length 50, a part at 120 with size 30 qualifies, but one with size
		// 31 does not.
		return p.getOffset() >= pSection.getStartOffset() && 
			   p.getOffset() < (pSection.getStartOffset() + pSection.getLength()) && 
			   (p.getOffset() + p.getSize()) <= (pSection.getStartOffset() + pSection.getLength());
	}
	
	protected AzureFilesPart() {
		super(-1, 0, "");
	}
	
	public AzureFilesPart(int pPartIndex, long pOffset, long pLength, String pName) {
		super(pPartIndex, pLength, pName);
		setOffset(pOffset);
	}

	@Override
	public int compareTo(AzureFilesPart pOther) {
		// Only the offset is compared, so in a TreeSet two parts with the same offset count as
		// one.
		return getOffset() < pOther.getOffset() ? -1 : getOffset() == pOther.getOffset() ? 0 : 1;
	}
	
}
