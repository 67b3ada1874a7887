/*
 * Holds one ticket's template content together with its purchase id, its backend key and a
 * template id built from those two. Equality and hashing look only at content and purchase_id, so
 * backend_key and template_id never affect them.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.model.BaseModel;

/**
 * Basic Data Model for a Ticket Content.
 */
public class BaseTicketTemplate extends BaseModel {

    private BaseTicketTemplateContent content;

    private String purchase_id;

    private String backend_key;

    private String template_id;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Requires the exact same class, so a subclass instance never equals a base instance.
        if (getClass() != o.getClass()) return false;
        BaseTicketTemplate other = (BaseTicketTemplate) o;
        if (content == null) {
            if (other.content != null) return false;
        } else if (!content.equals(other.content)) return false;

        if (purchase_id == null) {
            if (other.purchase_id != null) return false;
        } else if (!purchase_id.equals(other.purchase_id)) return false;

        return true;
    }

    public String getBackendKey() {
        return backend_key;
    }

    public BaseTicketTemplateContent getContent() {
        return content;
    }

    public String getPurchaseId() {
        return purchase_id;
    }

    /**
     * Built once and cached. For example, purchase_id "A1" and backend_key "b" give "A1_b", and a
     * later setBackendKey does not change it.
     */
    public String getTemplateId() {
        if (template_id == null) {
            template_id = purchase_id + "_" + backend_key;
        }

        return template_id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((content == null) ? 0 : content.hashCode());
        // Uses the same two fields as equals, so objects that are equal always share a hash code.
        result = prime * result + ((purchase_id == null) ? 0 : purchase_id.hashCode());
        return result;
    }

    public void setBackendKey(String backend_key) {
        this.backend_key = backend_key;
    }

    public void setContent(BaseTicketTemplateContent content) {
        this.content = content;
    }

    public void setPurchaseId(String purchase_id) {
        this.purchase_id = purchase_id;
    }

    public void setTemplateId(String template_id) {
        this.template_id = template_id;
    }
}
