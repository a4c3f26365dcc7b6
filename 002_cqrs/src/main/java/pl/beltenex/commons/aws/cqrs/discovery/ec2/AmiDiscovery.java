/*
 * Looks up EC2 machine images and maps each to an Ami record with its tags. Lookups by id and by
 * filter pairs both build a DescribeImagesRequest and share one mapping step.
 */
package pl.beltenex.commons.aws.cqrs.discovery.ec2;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.Filter;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import pl.beltenex.commons.aws.cqrs.model.ec2.Ami;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsResourceTag;

public class AmiDiscovery {

    private final AmazonEC2 amazonEC2;

    public AmiDiscovery(AmazonEC2 amazonEC2) {
        this.amazonEC2 = amazonEC2;
    }

    public Optional<Ami> findAmi(String imageId) {
        // Only the first image of the response is kept; a response with no images gives an empty
        // Optional.
        return describeImages(new DescribeImagesRequest().withImageIds(imageId)).stream().findFirst();
    }

    public List<Ami> findAmisByFilters(List<Pair<String, String>> filters) {
        // Each pair becomes a filter with the key as filter name and one value; EC2 keeps only
        // images matching every filter, e.g. [(state, available), (architecture, x86_64)] keeps
        // only available x86_64 images.
        return describeImages(new DescribeImagesRequest().withFilters(filters.stream()
                .map(filter -> new Filter(filter.getKey(), Collections.singletonList(filter.getValue())))
                .collect(Collectors.toList())));
    }

    private List<Ami> describeImages(DescribeImagesRequest request) {
        return amazonEC2.describeImages(request).getImages().stream()
                .map(image -> new Ami(image.getImageId(), image.getName(), ZonedDateTime.parse(image.getCreationDate()),
                        image.getRootDeviceType(), image.getTags().stream()
                        .map(tag -> AwsResourceTag.create(tag.getKey(), tag.getValue()))
                        .collect(Collectors.toList())))
                .collect(Collectors.toList());
    }
}
