/*
 * Sets the class Jackson uses when a type id is missing or cannot be resolved, and returns the
 * builder.
 */
package unnamed;

import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;

public abstract class TypeResolverBuilderHelper {
    public static TypeResolverBuilder withDefaultImpl(TypeResolverBuilder instance, Class defaultImpl) {
        return instance.defaultImpl(defaultImpl);
    }
}
