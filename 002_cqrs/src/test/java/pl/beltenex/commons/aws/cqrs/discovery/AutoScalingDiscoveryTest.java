/*
 * Unit tests for AutoScalingDiscovery, run against a mocked Auto Scaling client and a mocked
 * Ec2Discovery that MockitoJUnitRunner creates and injects into the tested object before each
 * test. Each test stubs describeAutoScalingGroups or describeTags with canned SDK results built by
 * the private helpers, calls one public lookup, and compares the returned model objects with
 * expected ones built the same way. The paging tests chain stubs keyed on the request's next
 * token, so the lookup has to follow tokens page by page until a result carries none. Every group
 * shares one fixed creation date so that converted and expected groups compare equal.
 */
package pl.beltenex.commons.aws.cqrs.discovery;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.AutoScalingGroup;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsResult;
import com.amazonaws.services.autoscaling.model.DescribeTagsResult;
import com.amazonaws.services.autoscaling.model.TagDescription;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.BDDMockito;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;
import org.mockito.stubbing.OngoingStubbing;

import pl.beltenex.commons.aws.cqrs.model.AwsAutoScalingGroup;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsAutoScalingTag;

@RunWith(MockitoJUnitRunner.class)
public class AutoScalingDiscoveryTest {

    private final String namePrefix = "test";
    /**
     * Fixed at the epoch so that the created time put into each SDK group is the same value the
     * expected model groups are built with.
     */
    private final Date date = Date.from(Instant.EPOCH);

    @Mock
    private Ec2Discovery ec2Discovery;
    @Mock
    private AmazonAutoScaling amazonAutoScaling;

    /**
     * Mockito builds this instance and fills it with the two mocks above, through its constructor
     * or its fields.
     */
    @InjectMocks
    private AutoScalingDiscovery autoScalingDiscovery;

    /**
     * An empty name list must give an empty result; nothing is stubbed, so any call on the Auto
     * Scaling mock would just get the mock's default null.
     */
    @Test
    public void shouldReturnEmptyListIfAskedAboutEmptyListOfGroupNames() {
        //when
        List<AwsAutoScalingGroup> groups = autoScalingDiscovery.getAutoScalingGroupsByNames(Collections.emptyList());
        //then
        Assertions.assertThat(groups).isEmpty();
    }

    /**
     * Instance lookup is stubbed to return null for any id list, and the expected groups set no
     * instances, only an empty load balancer name list.
     */
    @Test
    public void shouldListGroups() {
        //given
        Mockito.when(ec2Discovery.getInstances(ArgumentMatchers.any())).thenReturn(null);
        List<String> groupNames = Arrays.asList("asg-1", "asg-2");
        // The stub answers only a request equal to one naming exactly asg-1 and then asg-2; any
        // other request gets the mock's default null.
        Mockito.when(amazonAutoScaling.describeAutoScalingGroups(new DescribeAutoScalingGroupsRequest().withAutoScalingGroupNames(groupNames)))
                .thenReturn(resultContainingGroupsWithNames("asg-1", "asg-2"));
        //when
        List<AwsAutoScalingGroup> groups = autoScalingDiscovery.getAutoScalingGroupsByNames(groupNames);
        //then
        Assertions.assertThat(groups).hasSameElementsAs(awsGroupsWithNames("asg-1", "asg-2"));
    }

    @Test
    public void shouldListGroupsWithPrefixFromSingleBatch() {
        //given
        Mockito.when(ec2Discovery.getInstances(ArgumentMatchers.any())).thenReturn(null);
        // A request with a null token stands for the first page, and its result has no next token,
        // so this single page is everything; of test1, otherGroup and test2 only the two starting
        // with the prefix test should remain.
        whenDescribeAutoScalingGroupRequestedWithNextToken(null)
                .thenReturn(resultContainingGroupsWithNames("test1", "otherGroup", "test2"));

        //when
        List<AwsAutoScalingGroup> prefixedGroups = autoScalingDiscovery.listAutoScalingGroupsByPrefix(namePrefix);
        //then
        Assertions.assertThat(prefixedGroups).hasSameElementsAs(awsGroupsWithNames("test1", "test2"));
    }

    @Test
    public void shouldListGroupsFromConsecutiveBatches() {
        //given
        String nextToken = "abcdefgh";
        Mockito.when(ec2Discovery.getInstances(ArgumentMatchers.any())).thenReturn(null);
        // The first page hands back nextToken, and only a request carrying that token fetches the
        // second page, whose result has no token and so ends paging.
        whenDescribeAutoScalingGroupRequestedWithNextToken(null)
                .thenReturn(resultContainingGroupsWithNames("test1", "otherGroup").withNextToken(nextToken));
        // test1 comes from page one and test2 from page two, while otherGroup and yetAnotherGroup
        // drop out of the filter.
        whenDescribeAutoScalingGroupRequestedWithNextToken(nextToken)
                .thenReturn(resultContainingGroupsWithNames("yetAnotherGroup", "test2"));
        //when
        List<AwsAutoScalingGroup> prefixedGroups = autoScalingDiscovery.listAutoScalingGroupsByPrefix(namePrefix);
        //then
        Assertions.assertThat(prefixedGroups).hasSameElementsAs(awsGroupsWithNames("test1", "test2"));
    }

    @Test
    public void shouldListGroupsFromMultipleBatches() {
        //given
        String nextToken1 = "abcdefgh";
        String nextToken2 = "ijklmnop";
        Mockito.when(ec2Discovery.getInstances(ArgumentMatchers.any())).thenReturn(null);
        // Three pages chained by two tokens; page two holds no prefixed group, yet its token must
        // still be followed to reach test2 and test3 on page three.
        whenDescribeAutoScalingGroupRequestedWithNextToken(null)
                .thenReturn(resultContainingGroupsWithNames("otherGroup", "test1").withNextToken(nextToken1));
        whenDescribeAutoScalingGroupRequestedWithNextToken(nextToken1)
                .thenReturn(resultContainingGroupsWithNames("anotherGroup", "yetAnotherOne").withNextToken(nextToken2));
        whenDescribeAutoScalingGroupRequestedWithNextToken(nextToken2)
                .thenReturn(resultContainingGroupsWithNames("test2", "someGroup", "test3"));

        //when
        List<AwsAutoScalingGroup> prefixedGroups = autoScalingDiscovery.listAutoScalingGroupsByPrefix(namePrefix);
        //then
        Assertions.assertThat(prefixedGroups).hasSameElementsAs(awsGroupsWithNames("test1", "test2", "test3"));
    }

    /**
     * describeTags answers any request with two descriptions for different groups sharing one key
     * and value; each must become an AwsAutoScalingTag of resource id, key, value and propagate
     * flag.
     */
    @Test
    public void shouldListGroupsFilteredByTags() {
        //given
        BDDMockito
                .given(amazonAutoScaling.describeTags(ArgumentMatchers.any()))
                .willReturn(new DescribeTagsResult().withTags(new TagDescription()
                        .withKey("some-fancy-tag")
                        .withValue("some-fancy-value")
                        .withResourceId("some-fancy-group-1")
                        .withPropagateAtLaunch(false), new TagDescription()
                        .withResourceId("some-fancy-group-2")
                        .withKey("some-fancy-tag")
                        .withValue("some-fancy-value")
                        .withPropagateAtLaunch(false)));

        //when
        List<AwsAutoScalingTag> tags = autoScalingDiscovery.findTags("some-fancy-tag", "some-fancy-value");

        // containsOnly still allows a repeated entry, so hasSize(2) is what rules out duplicates;
        // both checks rely on AwsAutoScalingTag equality.
        Assertions.assertThat(tags)
                .hasSize(2)
                .containsOnly(
                        new AwsAutoScalingTag("some-fancy-group-1", "some-fancy-tag", "some-fancy-value", false),
                        new AwsAutoScalingTag("some-fancy-group-2", "some-fancy-tag", "some-fancy-value", false)
                );
    }

    /**
     * Stubs a describe call whose request holds only the given token and no group names, so it
     * matches the paged listing but not a lookup by names; null matches the first-page request.
     */
    private OngoingStubbing<DescribeAutoScalingGroupsResult> whenDescribeAutoScalingGroupRequestedWithNextToken(String nextToken) {
        return Mockito.when(amazonAutoScaling.describeAutoScalingGroups(new DescribeAutoScalingGroupsRequest()
                .withNextToken(nextToken)));
    }

    /**
     * Wraps one SDK group per name, in the given order, into a single page without a next token;
     * callers add a token with withNextToken.
     */
    private DescribeAutoScalingGroupsResult resultContainingGroupsWithNames(String... groupNames) {
        List<AutoScalingGroup> autoScalingGroups = Arrays.stream(groupNames)
                .map(this::groupWithName)
                .collect(Collectors.toList());
        return new DescribeAutoScalingGroupsResult().withAutoScalingGroups(autoScalingGroups);
    }

    private AutoScalingGroup groupWithName(String groupName) {
        // Each SDK group gets the shared fixed date as its created time.
        return new AutoScalingGroup().withAutoScalingGroupName(groupName).withCreatedTime(date);
    }

    private List<AwsAutoScalingGroup> awsGroupsWithNames(String... groupNames) {
        // Expected model groups carry the name, the shared date and an empty load balancer name
        // list, with every other builder field left unset.
        return Arrays.stream(groupNames)
                .map(groupName -> new AwsAutoScalingGroup.Builder()
                        .withAutoScalingGroupName(groupName)
                        .withCreated(date)
                        .withLoadBalancerNames(Collections.emptyList())
                        .build())
                .collect(Collectors.toList());
    }

}
