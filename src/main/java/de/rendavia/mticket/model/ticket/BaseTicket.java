package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.BaseModel;

/**
 * Simple data container for ticket data. Meta and template are kept as
 * JSON strings and are decoded into objects on first access.
 */
public class BaseTicket extends BaseModel
{
	/** content used to create the aztec code */
	private String aztec_content;

	private String backend_key;
	
	private String certificate;

	/** json string containing meta data of the ticket */
	private String meta;
	/**
	 * Cache of the decoded meta. It is transient so the serialized form keeps only the JSON
	 * string.
	 */
	private transient BaseTicketMeta meta_object;

	private String meta_signature;
	
	private String purchase_id;

	/** json string containing information how to display this ticket */
	private String template;
	private transient BaseTicketTemplate template_object;
	
	private String template_signature;

	private String ticket_id;
	
	public String getAztecContent()    {return aztec_content;}
	public String getBackendKey()      {return backend_key;}
	public String getCertificate()     {return certificate;}
	public String getMeta()            {return meta;}
	
	/**
	 * Decodes meta on the first call and reuses the result afterwards. setMeta does not clear this
	 * cache, so a later call still returns the old object.
	 */
	public BaseTicketMeta getMetaObject(){
		if(meta_object == null){
			meta_object = GsonUtils.getGson().fromJson(meta, BaseTicketMeta.class);
		}		
		return meta_object;
	}
	
	public String getMetaSignature()   {return meta_signature;}
	public String getPurchaseId()      {return purchase_id;}
	public String getTemplate()        {return template;}
	
	/**
	 * Same caching as getMetaObject. Changing the template string after the first call has no
	 * effect on the returned object.
	 */
	public BaseTicketTemplate getTemplateObject()
	{
		if(template_object == null)
		{
			template_object = GsonUtils.getGson().fromJson(template, BaseTicketTemplate.class);
		}
		
		return template_object;
	}
	
	public String getTemplateSignature(){return template_signature;}
	public String getTicketId()        
	{
		// falls back to an id built from purchase id and backend key
		if(ticket_id == null)
		{
			// The fallback is stored, so later changes to purchase id or backend key do not alter
			// it. A null part becomes the text "null", for example "null_k1".
			ticket_id = purchase_id + "_" + backend_key;	
		}
		return ticket_id;
	}
	
	
	/**
	 * @return true if an aztec code can be created
	 */
	public boolean hasAztecContent()
	{
		// An empty string counts the same as null here.
		return aztec_content != null && aztec_content.length() > 0;
	}
	
	public void setAztecContent(final String aztecContent)
	{
		aztec_content = aztecContent;
	}

	public void setBackendKey(final String backendKey)
	{
		backend_key = backendKey;
	}

	public void setCertificate(final String certificate)
	{
		this.certificate = certificate;
	}

	public void setMeta(final String meta)
	{
		this.meta = meta;
	}

	public void setMetaSignature(final String metaSignature)
	{
		meta_signature = metaSignature;
	}

	public void setPurchaseId(final String purchaseId)
	{
		purchase_id = purchaseId;
	}

	public void setTemplate(final String template)
	{
		this.template = template;
	}

	public void setTemplateSignature(final String templateSignature)
	{
		template_signature = templateSignature;
	}
	
	public void setTicketId(final String ticketId)
	{
		ticket_id = ticketId;
	}
}
