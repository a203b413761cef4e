/*
 * Plain holder whose five fields start null and are set and read through matching accessors, with
 * no checks. documentTypeId is a boxed Long, so a missing id stays null instead of 0.
 */
package unnamed;

/**
 * One DigiLocker document row, or one document type of the description spinner.
 */
public class DocumentItem {
    private String documentType;
    private String shortDesc;
    private String documentDesc;
    private String otherDocDesc;
    private Long documentTypeId;

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getDocumentDesc() {
        return documentDesc;
    }

    public void setDocumentDesc(String documentDesc) {
        this.documentDesc = documentDesc;
    }

    public String getOtherDocDesc() {
        return otherDocDesc;
    }

    public void setOtherDocDesc(String otherDocDesc) {
        this.otherDocDesc = otherDocDesc;
    }

    public Long getDocumentTypeId() {
        return documentTypeId;
    }

    public void setDocumentTypeId(Long documentTypeId) {
        this.documentTypeId = documentTypeId;
    }
}
