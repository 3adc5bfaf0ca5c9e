/*
 * A serializable pointer to a module by provider id, domain and address, which does not hold the
 * module itself.
 */
package com.lorbefen.homegenie.core.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ModuleReference implements Serializable
{
    private static final long serialVersionUID = 8913327864176582527L;

    /**
     * Left out of Jackson JSON output but still kept by Java serialization.
     */
    @JsonIgnore
    public String ServiceId;

    public String Domain;
    public String Address;

    public ModuleReference(Module module)
    {
        this.ServiceId = module.getProviderId();
        this.Domain = module.Domain;
        this.Address = module.Address;
    }

    public ModuleReference(String connectorId, String domain, String address)
    {
        this.ServiceId = connectorId;
        this.Domain = domain;
        this.Address = address;
    }

}
