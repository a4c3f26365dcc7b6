/*
 * Checks that the name provider asks EC2 for the tags filtered on this instance's resource id and
 * returns the value of the tag it gets back.
 */
package pl.beltenex.commons.aws;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.TagDescription;

import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;

public class EC2InstanceNameProviderTest {

    private AmazonEC2 amazonEC2 = mock(AmazonEC2.class);
    /**
     * The fixed fake instance gives a stable instance id, so the request built in the test can
     * equal the one the provider builds.
     */
    private AwsEc2Instance awsEc2Instance = FakeAwsEc2Instance.INSTANCE;
    private EC2InstanceNameProvider ec2InstanceNameProvider = new EC2InstanceNameProvider(amazonEC2, awsEc2Instance);

    @Test
    public void shouldGetInstanceName() {
        //given
        given(amazonEC2.describeTags(new DescribeTagsRequest().withFilters(new Filter().withName("resource-id").withValues
                (awsEc2Instance.getInstanceId())))).willReturn(
                new DescribeTagsResult().withTags(new TagDescription().withKey("name").withValue("instance-name")));
        //when
        String name = ec2InstanceNameProvider.getInstanceName();
        //then
        assertThat(name).isEqualTo("instance-name");
    }

}
