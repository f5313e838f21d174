/*
 * Plain holder of five string identifiers that LiveRootData carries as its extraData. The
 * constructor fills every field and each setter replaces one without any checks, so any value may
 * be null or empty, and callers must handle that themselves.
 */
package com.wm.wm_flutter_live.live.bean;

/**
 * extraData
 */
public class ExtraData {

    private String subClassId; // 科目ID
    private String motherClassId; // 年段ID
    private String subClassGroupId; // 班级ID
    private String userRole; // 用户身份
    private String sectionId; // 路径ID

    /**
     * All five parameters are String, so the compiler cannot catch a swapped pair; pass them in
     * the order subClassId, motherClassId, subClassGroupId, userRole, sectionId.
     */
    public ExtraData(String subClassId, String motherClassId, String subClassGroupId, String userRole, String sectionId) {
        this.subClassId = subClassId;
        this.motherClassId = motherClassId;
        this.subClassGroupId = subClassGroupId;
        this.userRole = userRole;
        this.sectionId = sectionId;
    }

    public String getSubClassId() {
        return subClassId;
    }

    public void setSubClassId(String subClassId) {
        this.subClassId = subClassId;
    }

    public String getMotherClassId() {
        return motherClassId;
    }

    public void setMotherClassId(String motherClassId) {
        this.motherClassId = motherClassId;
    }

    public String getSubClassGroupId() {
        return subClassGroupId;
    }

    public void setSubClassGroupId(String subClassGroupId) {
        this.subClassGroupId = subClassGroupId;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }
}
