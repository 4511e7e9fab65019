package cn.com.ralvivan.model;

/**
 * Identity card as handed to the caller: dates formatted, the photo decoded (avatar, PNG bytes).
 */
public class IdentityCardZ {
    public String cardNo;
    public String name;
    public String sex;
    public String ethnicity;
    public String birth;
    public String address;
    public String authority;
    /**
     * Takes the place of the separate start and end dates. avatar holds the decoded photo, and
     * picwlt the raw block.
     */
    public String period;
    public String dn;
    public String SAMID;
    public byte[] avatar;
    public byte[] originalBytes;
    public String originalString;
    public byte[] picwlt;
    public String checkcode;
    public String Uuid;
    public String TimeTag;
    public String SignStr;
}
