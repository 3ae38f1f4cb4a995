/*
 * Enumerates system fields, each holding a fixed negative integer ID from -55 up to -1 and a
 * display name. The constants are declared in ascending ID order, one apart, so ordinal() equals
 * ID + 55 for every constant. That relation holds only while the list stays contiguous and in this
 * order. getName maps the stored ID back to its display text with a switch, so each constructor
 * argument needs a matching case. This type has no lookup from an ID or a name to a constant, so
 * such a lookup has to iterate values().
 */
package com.lorlevik.integrity.api;

public enum IntegritySystemField {
    /**
     * For example, MINOR_REVISION_ID is first with ordinal 0 and ID -55, and CREATED_DATE is last
     * with ordinal 54 and ID -1.
     */
    MINOR_REVISION_ID               (-55),
    MAJOR_REVISION_ID               (-54),
    LIVE_ITEM_ID                    (-53),
    SELECTION_INDEX                 (-52),
    IS_APPROVAL_COMMENT             (-51),
    COMMENT_FOR                     (-50),
    IN_SESSION                      (-49),
    COMMENT_TEXT                    (-48),
    REVIEW_SESSION_FOR              (-47),
    REVIEW_SESSIONS                 (-46),
    ITEM_SIGNIFICANT_EDIT_DATE_ON_SHARED_ITEM (-45),
    SIGNIFICANT_CHANGE_SINCE_ITEM_REVISION (-44),
    SIGNIFICANT_EDIT_DATE           (-43),
    REVISION_INCREMENT_DATE         (-42),
    REVISION                        (-41),
    REFERENCED_BOOKMARKS            (-40),
    BOOKMARKS                       (-39),
    TESTS_AS_OF_DATE                (-38),
    TEST_STEPS                      (-37),
    SHARED_BY                       (-36),
    SHARES                          (-35),
    PARAMETER_VALUES                (-34),
    PARAMETERS                      (-33),
    CATEGORY                        (-32),
    SHARED_CATEGORY                 (-31),
    TEST_CASES                      (-30),
    SHARED_TEST_STEPS               (-29),
    TESTS_FOR                       (-28),
    TESTS                           (-27),
    REFERENCED_ITEM_TYPE            (-26),
    SUBSEGMENT_NAME                 (-25),
    DOCUMENT_ID                     (-24),
    INPUT_REVISION_DATE             (-23),
    ROOT_ID                         (-22),
    REFERENCE_MODE                  (-21),
    REFERENCED_BY                   (-20),
    REFERENCES                      (-19),
    CONTAINED_BY                    (-18),
    CONTAINS                        (-17),
    ATTACHMENTS                     (-16),
    SIGNATURE_COMMENT               (-15),
    SIGNED_BY                       (-14),
    BACKWARD_RELATIONSHIPS          (-13),
    FORWARD_RELATIONSHIPS           (-12),
    TYPE                            (-11),
    SUMMARY                         (-10),
    STATE                           (-9),
    PROJECT                         (-8),
    ASSIGNED_USER                   (-7),
    ASSIGNED_GROUP                  (-6),
    ID                              (-5),
    MODIFIED_BY                     (-4),
    CREATED_BY                      (-3),
    MODIFIED_DATE                   (-2),
    CREATED_DATE                    (-1);

    /**
     * Set once by the constructor and never changed; getName switches on this value rather than on
     * the constant itself.
     */
    private int id;

    private IntegritySystemField(int id){
        this.id = id;
    }

    public int getID()
    {
        return id;
    }

    /**
     * Returns the display name by switching on the ID; for example ASSIGNED_USER holds -7 and
     * returns "Assigned User". The text differs from the constant name in case and spacing and is
     * not always a plain conversion: ITEM_SIGNIFICANT_EDIT_DATE_ON_SHARED_ITEM gives "on" in
     * lowercase, and ID keeps both letters uppercase.
     */
    public String getName()
    {
        switch(id){
            case -55: return "Minor Revision ID";
            case -54: return "Major Revision ID";
            case -53: return "Live Item ID";
            case -52: return "Selection Index";
            case -51: return "Is Approval Comment";
            case -50: return "Comment For";
            case -49: return "In Session";
            case -48: return "Comment Text";
            case -47: return "Review Session For";
            case -46: return "Review Sessions";
            case -45: return "Item Significant Edit Date on Shared Item";
            case -44: return "Significant Change Since Item Revision";
            case -43: return "Significant Edit Date";
            case -42: return "Revision Increment Date";
            case -41: return "Revision";
            case -40: return "Referenced Bookmarks";
            case -39: return "Bookmarks";
            case -38: return "Tests As Of Date";
            case -37: return "Test Steps";
            case -36: return "Shared By";
            case -35: return "Shares";
            case -34: return "Parameter Values";
            case -33: return "Parameters";
            case -32: return "Category";
            case -31: return "Shared Category";
            case -30: return "Test Cases";
            case -29: return "Shared Test Steps";
            case -28: return "Tests For";
            case -27: return "Tests";
            case -26: return "Referenced Item Type";
            case -25: return "Subsegment Name";
            case -24: return "Document ID";
            case -23: return "Input Revision Date";
            case -22: return "Root ID";
            case -21: return "Reference Mode";
            case -20: return "Referenced By";
            case -19: return "References";
            case -18: return "Contained By";
            case -17: return "Contains";
            case -16: return "Attachments";
            case -15: return "Signature Comment";
            case -14: return "Signed By";
            case -13: return "Backward Relationships";
            case -12: return "Forward Relationships";
            case -11: return "Type";
            case -10: return "Summary";
             case -9: return "State";
             case -8: return "Project";
             case -7: return "Assigned User";
             case -6: return "Assigned Group";
             case -5: return "ID";
             case -4: return "Modified By";
             case -3: return "Created By";
             case -2: return "Modified Date";
             case -1: return "Created Date";
        }

        // Reached only if a constant's ID has no case above; with the current constants every ID
        // from -55 to -1 has one.
        return "Undefined";
    }
}
