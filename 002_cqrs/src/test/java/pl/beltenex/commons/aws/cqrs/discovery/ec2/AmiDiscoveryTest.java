/*
 * Tests AmiDiscovery's two lookups, by image id and by a list of name/value filter pairs, against
 * a mocked EC2 client. Each test stubs describeImages for one exact request, so the canned image
 * comes back only if AmiDiscovery builds an equal request; otherwise the mock returns null. The
 * canned image has a fixed name, creation date, root device type and one tag. expectedAmi() builds
 * the Ami that mapping must produce, and the two are compared by Ami equality.
 */
package pl.beltenex.commons.aws.cqrs.discovery.ec2;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Tag;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import pl.beltenex.commons.aws.cqrs.model.ec2.Ami;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsResourceTag;

import static java.util.Arrays.asList;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.BDDMockito.given;

@RunWith(MockitoJUnitRunner.class)
public class AmiDiscoveryTest {

    private static final String ROOT_DEVICE_TYPE = "root-device-type";
    private static final String EBS = "ebs";
    private static final String IMAGE_ID = "ami-654cba";
    private static final String IMAGE_NAME = "some image name";
    /**
     * expectedAmi() parses this with ZonedDateTime.parse, and ZonedDateTime equality also compares
     * the zone, so AmiDiscovery's conversion must keep the trailing Z as the zone.
     */
    private static final String CREATION_DATE = "2017-03-07T07:51:38.000Z";
    /**
     * Serves both as a filter name and as the stored tag key, so the expected Ami's tag key keeps
     * the "tag:" prefix.
     */
    private static final String TAG_KEY = "tag:some key";
    private static final String TAG_VALUE = "some value";

    @Mock
    private AmazonEC2 amazonEC2;

    @Test
    public void shouldFindAmiByImageId() {
        givenAmiWithImageId(IMAGE_ID);
        AmiDiscovery amiDiscovery = new AmiDiscovery(amazonEC2);
        Optional<Ami> ami = amiDiscovery.findAmi(IMAGE_ID);
        assertThat(ami).isPresent().hasValue(expectedAmi());
    }

    @Test
    public void shouldFindAmisByFilters() {
        givenAmiWithTag(TAG_KEY, TAG_VALUE);

        AmiDiscovery amiDiscovery = new AmiDiscovery(amazonEC2);
        // The pairs must match the stub's filter order, because request equality compares the
        // filter list in order; each pair has to become one Filter carrying a single value.
        List<Ami> amis = amiDiscovery
                .findAmisByFilters(asList(Pair.of(TAG_KEY, TAG_VALUE), Pair.of(ROOT_DEVICE_TYPE, EBS)));

        assertThat(amis).containsOnly(expectedAmi());
    }

    private Ami expectedAmi() {
        return new Ami(IMAGE_ID, IMAGE_NAME, ZonedDateTime.parse(CREATION_DATE), EBS,
                Collections.singletonList(AwsResourceTag.create(TAG_KEY, TAG_VALUE)));
    }

    private void givenAmiWithImageId(String imageId) {
        // Matches only a request whose image-id list is exactly [imageId] and which has no
        // filters.
        given(amazonEC2.describeImages(new DescribeImagesRequest().withImageIds(imageId)))
                .willReturn(new DescribeImagesResult().withImages(
                        image(imageId, new Tag(TAG_KEY, TAG_VALUE))
                ));
    }

    private void givenAmiWithTag(String tagKey, String tagValue) {
        given(amazonEC2.describeImages(new DescribeImagesRequest()
                .withFilters(
                        new Filter().withName(tagKey).withValues(tagValue),
                        new Filter().withName(ROOT_DEVICE_TYPE).withValues(EBS)
                ))).willReturn(new DescribeImagesResult()
                .withImages(image(IMAGE_ID, new Tag(tagKey, tagValue))));
    }

    private Image image(String imageId, Tag tag) {
        return new Image()
                .withImageId(imageId)
                .withName(IMAGE_NAME)
                .withCreationDate(CREATION_DATE)
                .withRootDeviceType(EBS)
                .withTags(tag);
    }

}
