/*
 * Holds the display values for one calendar item: an optional pre-text, the claim, a reference
 * with its link, a headline and a specification text. Flags mark special claims,
 * specification-only items and comments. Fields are public and also have setters, and the
 * constructors fill differing subsets while setting the rest to null or false.
 */
package weldelia.marungbaehr.de.weldelia.models;

public class CalendarEntryViewModel {
    public String textPre;
    public String textClaim;
    public String textReference;
    public String referenceLink;
    public String textHeadline;
    public boolean isSpecialClaim;
    public boolean isSpecificationOnly;
    public boolean isComment;
    public String textSpecification;

    public void setTextPre(String textPre) {
        this.textPre = textPre;
    }

    public void setTextClaim(String textClaim) {
        this.textClaim = textClaim;
    }

    public void setTextReference(String textReference) {
        this.textReference = textReference;
    }

    public void setTextHeadline(String textHeadline) {
        this.textHeadline = textHeadline;
    }

    public void setReferenceLink(String referenceLink) {
        this.referenceLink = referenceLink;
    }

    public void setSpecificationOnly(boolean isSpecificationOnly) {
        this.isSpecificationOnly = isSpecificationOnly;
    }

    public void setIsComment(boolean isComment) {
        this.isComment = isComment;
    }

    public void setSpecialClaim(boolean isSpecialClaim) {
        this.isSpecialClaim = isSpecialClaim;
    }

    public void setTextSpecification(String textSpecification) {
        this.textSpecification = textSpecification;
    }

    /**
     * No constructor assigns referenceLink, so it stays null until setReferenceLink is called.
     */
    public CalendarEntryViewModel() {
        textPre = null;
        textClaim = null;
        textReference = null;
        textHeadline = null;
        isSpecialClaim = false;
        isSpecificationOnly = false;
        isComment = false;
        textSpecification = null;
    }

    /**
     * Only the special-claim flag is chosen here; all texts start null.
     */
    public CalendarEntryViewModel(boolean isSpecialClaim) {
        textPre = null;
        textClaim = null;
        textReference = null;
        textHeadline = null;
        this.isSpecialClaim = isSpecialClaim;
        isSpecificationOnly = false;
        isComment = false;
        textSpecification = null;
    }

    /**
     * Sets the claim, reference, headline and special flag; pre-text and specification stay null
     * and the other flags stay false.
     */
    public CalendarEntryViewModel(String textClaim, String textReference, String textHeadline, boolean isSpecialClaim) {
        textPre = null;
        this.textClaim = textClaim;
        this.textReference = textReference;
        this.textHeadline = textHeadline;
        isSpecificationOnly = false;
        this.isSpecialClaim = isSpecialClaim;
        isComment = false;
        textSpecification = null;
    }

    /**
     * A plain claim with a reference, with no headline and not marked special.
     */
    public CalendarEntryViewModel(String textClaim, String textReference) {
        textPre = null;
        this.textClaim = textClaim;
        this.textReference = textReference;
        textHeadline = null;
        isSpecificationOnly = false;
        isSpecialClaim = false;
        isComment = false;
        textSpecification = null;
    }

    /**
     * Claim text only; every other field keeps its empty default.
     */
    public CalendarEntryViewModel(String textClaim) {
        textPre = null;
        this.textClaim = textClaim;
        textReference = null;
        textHeadline = null;
        isSpecificationOnly = false;
        isSpecialClaim = false;
        isComment = false;
        textSpecification = null;
    }
}
