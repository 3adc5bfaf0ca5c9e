/*
 * Asks a Jackson NullValueProvider which value to use for a JSON null, passing through any
 * JsonMappingException it raises.
 */
package unnamed;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.NullValueProvider;

public abstract class NullValueResolver {
    public static Object getNullValue(NullValueProvider instance, DeserializationContext ctxt) throws com.fasterxml.jackson.databind.JsonMappingException {
        return instance.getNullValue(ctxt);
    }
}
