package cn.com.ralvivan.model;

/**
 * Identity card fields as the reader's result frame holds them: text as read (dates yyyyMMdd),
 * the text block and the WLT photo block as raw bytes.
 */
public class IdentityCard {
    public String name;
    public String sex;
    public String ehtnic;
    public String birthday;
    public String address;
    public String number;
    public String signedBy;
    /**
     * startDate and endDate keep the yyyyMMdd form. IdentityCardZ carries a formatted period
     * instead.
     */
    public String startDate;
    public String endDate;
    public String DN;
    public String SAMID;
    public byte[] originalBytes;
    public String originalString;
    public byte[] picwlt;
    public String checkcode;
    public String Uuid;
    public String TimeTag;
    public String SignStr;
}
