/*
 * Enumerates field kinds, and each constant overrides toString to return a lowercase word. Only
 * toString is overridden, so name() and valueOf still work with the uppercase constant names, and
 * valueOf cannot parse the lowercase strings. Mapping such a string back to a constant takes a
 * scan over values() that compares toString results. UNDEFINED is declared last.
 */
package com.lorlevik.integrity.api;

public enum IntegrityFieldType {
    ID       { public String toString(){     return "id";            } },
    PROJECT  { public String toString(){     return "project";       } },
    /**
     * The string here is "integer", not the constant name in lowercase, so a lowercase word cannot
     * be assumed to equal name().toLowerCase().
     */
    INT      { public String toString(){     return "integer";       } },
    PICK     { public String toString(){     return "pick";          } },
    FLOAT    { public String toString(){     return "float";         } },
    LOGICAL  { public String toString(){     return "logical";       } },
    DATE     { public String toString(){     return "date";          } },
    SHORTTEXT{ public String toString(){     return "shorttext";     } },
    LONGTEXT { public String toString(){     return "longtext";      } },
    USER     { public String toString(){     return "user";          } },
    GROUP    { public String toString(){     return "group";         } },
    RELATIONSHIP { public String toString(){ return "relationship";  } },
    SIPROJECT { public String toString(){    return "siproject";     } },
    RANGE    { public String toString(){     return "range";         } },
    PHASE    { public String toString(){     return "phase";         } },
    QBR      { public String toString(){     return "qbr";           } },
    IBPL     { public String toString(){     return "ibpl";          } },
    FVA      { public String toString(){     return "fva";           } },
    ATTACHMENT { public String toString(){   return "attachment";    } },
    SOURCETRACE { public String toString(){  return "sourcetrace";   } },
    TYPE     { public String toString(){     return "type";          } },
    STATE   { public String toString(){      return "state";         } },
    /**
     * UNDEFINED returns "undefined" and is the last constant, so its ordinal is values().length -
     * 1.
     */
    UNDEFINED{ public String toString(){     return "undefined";     } }
}
