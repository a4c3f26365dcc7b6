/*
 * Immutable record of one machine image: id, name, parsed creation time, root device type and
 * tags.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2;

import java.time.ZonedDateTime;
import java.util.List;

public record Ami(String imageId, String name, ZonedDateTime creationDate, String rootDeviceType,
                  List<AwsResourceTag> tags) {
}
