// Stand-in for CloudburstMC Protocol's AttributeData: an immutable entity attribute (name, bounds, value).
package org.cloudburstmc.protocol.bedrock.data;

import lombok.Value;

@Value
public class AttributeData {
    String name;
    float minimum;
    float maximum;
    float value;
}
