/*
 * Describes a follow-up step as an action string plus optional parameters naming a service, a ref
 * and a path. Both NextAction and its Params can be changed through setters, and both implement
 * value equality and a hash over every field, using null-safe and case-sensitive comparisons.
 * toString turns the pair into a JSON-shaped string under a next_action key and leaves the params
 * part to Params.toString.
 */
package de.rendavia.mticket.model.product.category_tree.app_models;

public class NextAction {
    /**
     * Known action values. The value of PRODUCT_INTERNAL differs from its constant name, so code
     * matching incoming action strings must use the constant rather than its name. Because action
     * is a plain String, any text can be set, not only these values.
     */
    public static final String PRODUCT_STORAGE = "PRODUCT_STORAGE";
    public static final String PRODUCT_INTERNAL = "PRODUCT_TICKEOS";
    public static final String PRODUCT_EXTERNAL = "PRODUCT_EXTERNAL";
    public static final String PRODUCT_EXTERNAL_HAFAS = "PRODUCT_EXTERNAL_HAFAS";
    public static final String LOGOUT = "LOGOUT";

    private String action;
    private Params params;

    public NextAction(String action, Params params) {
        this.action = action;
        this.params = params;
    }

    public boolean equals(Object object) {
        boolean result;
        done: {
            if (this != object) {
                if (object instanceof NextAction) {
                    mismatch: {
                        NextAction other = (NextAction)object;
                        // Actions are compared with exact, case-sensitive equals; a null action
                        // only matches a null action.
                        String value = this.getAction();
                        if (value != null) {
                            if (!this.getAction().equals(other.getAction())) {
                                break mismatch;
                            }
                        } else if (other.getAction() != null) {
                            break mismatch;
                        }

                        // Params equality is left to Params.equals and is checked only after the
                        // actions already match.
                        Params ownParams = this.getParams();
                        if (ownParams != null) {
                            if (this.getParams().equals(other.getParams())) {
                                return true;
                            }
                        } else if (other.getParams() == null) {
                            return true;
                        }
                    }
                }

                result = false;
                break done;
            }

            result = true;
        }

        return result;
    }

    public String getAction() {
        return this.action;
    }

    public Params getParams() {
        return this.params;
    }

    /**
     * Combines as actionHash * 31 + paramsHash, with a null part counting as 0. The setters change
     * both inputs, so an instance must not be changed while it sits in a hash-based collection.
     */
    public int hashCode() {
        int paramsHash = 0;
        int actionHash;
        if (this.getAction() != null) {
            actionHash = this.getAction().hashCode();
        } else {
            actionHash = 0;
        }

        if (this.getParams() != null) {
            paramsHash = this.getParams().hashCode();
        }

        return actionHash * 31 + paramsHash;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    /**
     * The JSON-like text is built by concatenation: a null action appears as the quoted text null,
     * while null params appear as a bare null.
     */
    public String toString() {
        return "{\"next_action\":{\"action\":\"" + this.action + "\",\"params\":" + this.params + "}}";
    }

    /**
     * Params is an inner, non-static class, so each instance is tied to an enclosing NextAction
     * and must be created through one, as in outer.new Params(...).
     */
    public class Params {
        private String service;
        private String ref;
        private String path;

        public Params(String service, String ref, String path) {
            this.service = service;
            this.ref = ref;
            this.path = path;
        }

        public boolean equals(Object object) {
            boolean result;
            done: {
                if (this != object) {
                    if (object instanceof Params) {
                        mismatch: {
                            Params other = (Params)object;
                            // Fields are checked in the order service, ref, path; the first
                            // mismatch exits through the mismatch label to false.
                            String value = this.getService();
                            if (value != null) {
                                if (!this.getService().equals(other.getService())) {
                                    break mismatch;
                                }
                            } else if (other.getService() != null) {
                                break mismatch;
                            }

                            value = this.getRef();
                            if (value != null) {
                                if (!this.getRef().equals(other.getRef())) {
                                    break mismatch;
                                }
                            } else if (other.getRef() != null) {
                                break mismatch;
                            }

                            value = this.getPath();
                            if (value != null) {
                                if (this.getPath().equals(other.getPath())) {
                                    return true;
                                }
                            } else if (other.getPath() == null) {
                                return true;
                            }
                        }
                    }

                    result = false;
                    break done;
                }

                result = true;
            }

            return result;
        }

        public String getPath() {
            return this.path;
        }

        public String getRef() {
            return this.ref;
        }

        public String getService() {
            return this.service;
        }

        public int hashCode() {
            int serviceHash;
            if (this.getService() != null) {
                serviceHash = this.getService().hashCode();
            } else {
                serviceHash = 0;
            }

            int refHash;
            if (this.getRef() != null) {
                refHash = this.getRef().hashCode();
            } else {
                refHash = 0;
            }

            int pathHash;
            if (this.getPath() != null) {
                pathHash = this.getPath().hashCode();
            } else {
                pathHash = 0;
            }

            // Folds the three hashes from left to right; with service "a" and no ref or path, this
            // gives (97 * 31 + 0) * 31 + 0 = 93217.
            return (serviceHash * 31 + refHash) * 31 + pathHash;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setRef(String ref) {
            this.ref = ref;
        }

        public void setService(String service) {
            this.service = service;
        }

        public String toString() {
            // Every field is wrapped in double quotes, so a null field shows as the quoted text
            // null.
            return  "{\"service\":\"" + this.service + '"' + ", \"ref\":\"" + this.ref + '"' + ", \"path\":\"" + this.path + '"' + '}';
        }
    }
}
