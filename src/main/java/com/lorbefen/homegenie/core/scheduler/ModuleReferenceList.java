/*
 * Keeps references to modules, each identified by provider id, domain and address, plus a
 * ModuleType filter whose empty value accepts any module. Callers add or remove modules and test
 * whether a module is of an accepted type and also listed. References are resolved back to live
 * modules through the HomeGenieManager singleton.
 */
package com.lorbefen.homegenie.core.scheduler;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class ModuleReferenceList
    implements Serializable
{
	private static final long serialVersionUID = -1031558147645555838L;

    public static final String INSTANCE_TYPE_ANY = "";

	private ArrayList<ModuleReference> moduleList;
    public String ModuleType;


    public ModuleReferenceList()
    {
        this.ModuleType = INSTANCE_TYPE_ANY;
    }



    public void addModuleReference(Module module)
    {
       // Duplicates are not checked, so adding a module twice stores two references, and
       // removeModuleReference then drops only the first.
       getModuleReferenceList().add(new ModuleReference(module.getProviderId(), module.Domain, module.Address));
    }


    public boolean canHandleModule(Module module)
    {
        // Since && binds tighter than ||, the type "Light" accepts Light, Dimmer and Color
        // devices, and "Dimmer" accepts Dimmer and Color.
        return ModuleType.equals("") ||
               ModuleType.equals(module.DeviceType) ||
                ModuleType.equals("Dimmer") && module.DeviceType.equals("Color") ||
                ModuleType.equals("Light") && (module.DeviceType.equals("Dimmer") || module.DeviceType.equals("Color"));
    }


    public ModuleReference getModuleReference(Module module)
    {
        for (ModuleReference reference : getModuleReferenceList()) {
            if (reference.ServiceId.equals(module.getProviderId()) &&
                reference.Domain.equals(module.Domain) &&
                reference.Address.equals(module.Address))
            {
                return reference;
            }
        }
        return null;
    }


    public ArrayList<ModuleReference> getModuleReferenceList()
    {
        // Created lazily, so callers get a list even when none was ever created or stored.
        if (moduleList == null)
        {
            moduleList = new ArrayList<ModuleReference>();
        }
        return moduleList;
    }


    public ArrayList<Module> getModules()
    {
        ArrayList<Module> list = new ArrayList<Module>();
        for (ModuleReference reference : getModuleReferenceList())
        {
        	try {
	            Module m = HomeGenieManager.getInstance().getModule(reference.ServiceId, reference.Domain, reference.Address);
	            // References whose module the manager does not return are skipped, so the result
	            // can be shorter than the reference list.
	            if (m != null) list.add(m);
        	} catch (ConcurrentModificationException e) {
        		e.printStackTrace();
        	}
        }
        return list;
    }


    public boolean matchesModule(Module module)
    {
        return canHandleModule(module) && getModuleReference(module) != null;
    }


    public boolean removeModuleReference(Module module)
    {
        ModuleReference reference = getModuleReference(module);
        if (reference != null)
        {
            getModuleReferenceList().remove(reference);
            return true;
        }
        return false;
    }

}
