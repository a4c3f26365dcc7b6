/*
 * Builds AwsInstance records for EC2 instances by joining three sources on instance id: EC2
 * instance descriptions, Auto Scaling instance details and spot request details. Descriptions come
 * through BatchQuery. Auto Scaling details are fetched in chunks of ids, and spot requests in one
 * call, made only when some instance has one. getInstance adds waiting through Awaitilities for an
 * instance that EC2 does not describe yet.
 */
package pl.beltenex.commons.aws.cqrs.discovery;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesResult;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeSpotInstanceRequestsRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.SpotInstanceRequest;
import com.amazonaws.services.ec2.model.Tag;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import pl.beltenex.commons.aws.cqrs.model.AwsInstance;
import pl.beltenex.commons.aws.cqrs.model.ec2.AwsResourceTag;
import pl.beltenex.commons.aws.cqrs.utils.Awaitilities;
import pl.beltenex.commons.aws.cqrs.utils.BatchQuery;

public class Ec2Discovery {

    /**
     * Pause in milliseconds between the lookups that getInstance repeats.
     */
    private static final long POLL_INTERVAL_MILLIS = 1000;
    /**
     * Chunk size passed to Lists.partition in toAwsInstances.
     */
    private static final int MAX_AUTO_SCALING_INSTANCE_IDS = 50;

    /**
     * Region name copied into every AwsInstance built here and into the not-found message; it does
     * not configure either client.
     */
    private final String region;
    private final AmazonEC2 amazonEC2;
    private final AmazonAutoScaling amazonAutoScaling;
    private final Awaitilities awaitilities;
    private final long instanceWaitMillis;

    /**
     * @param instanceWaitMillis how long {@link #getInstance} waits for EC2 to describe the instance
     */
    public Ec2Discovery(String region, AmazonEC2 amazonEC2, AmazonAutoScaling amazonAutoScaling,
                        Awaitilities awaitilities, long instanceWaitMillis) {
        this.region = region;
        this.amazonEC2 = amazonEC2;
        this.amazonAutoScaling = amazonAutoScaling;
        this.awaitilities = awaitilities;
        this.instanceWaitMillis = instanceWaitMillis;
    }

    public List<AwsInstance> getAllInstances() {
        // A request with no ids and no filters describes every instance in the client's region.
        return toAwsInstances(describeInstances(new DescribeInstancesRequest()));
    }

    public List<AwsInstance> getInstances(List<String> ids) {
        // This guard is needed because an empty id list would turn the request into a
        // describe-all.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        return toAwsInstances(describeInstances(new DescribeInstancesRequest().withInstanceIds(ids)));
    }

    public AwsInstance getInstance(String id) {
        // The lambda yields null while EC2 lists no instance with this id. awaitForValue is given
        // that lambda together with instanceWaitMillis, the poll interval and the not-found
        // message.
        return awaitilities.awaitForValue(instanceWaitMillis, POLL_INTERVAL_MILLIS,
                () -> getInstances(Collections.singletonList(id)).stream().findFirst().orElse(null),
                "Instance " + id + " not found in " + region);
    }

    public String retrieveInstanceNameTag(String id) {
        // Returns the empty string, not null, when the instance has no Name tag. Unlike
        // EC2InstanceNameProvider, the key must match case exactly.
        return describeInstances(new DescribeInstancesRequest().withInstanceIds(id)).stream()
                .flatMap(instance -> instance.getTags().stream())
                .filter(tag -> "Name".equals(tag.getKey()))
                .map(Tag::getValue)
                .findFirst()
                .orElse("");
    }

    private List<Instance> describeInstances(DescribeInstancesRequest request) {
        // Reservations are flattened within each result, so the list holds the instances of every
        // reservation returned.
        return new BatchQuery.Builder()
                .requesting(request)
                .settingNewToken((token, r) -> r.setNextToken(token))
                .executingRequest(amazonEC2::describeInstances)
                .havingResultIn(result -> result.getReservations().stream()
                        .flatMap(reservation -> reservation.getInstances().stream())
                        .collect(Collectors.toList()))
                .havingNextTokenIn(DescribeInstancesResult::getNextToken)
                .build()
                .execute();
    }

    private List<AwsInstance> toAwsInstances(List<Instance> instances) {
        // Ids of all described instances. For example, 120 ids are split into chunks of 50, 50 and
        // 20, and each chunk is its own paged query. If one instance id appears twice in the
        // merged results, toMap throws IllegalStateException.
        List<String> ids = instances.stream()
                .map(Instance::getInstanceId)
                .collect(Collectors.toList());
        // AWS takes at most 50 ids a request; with no instances, one request without ids is sent.
        Map<String, AutoScalingInstanceDetails> autoScalingDetails = (ids.isEmpty()
                ? Collections.singletonList(ids) : Lists.partition(ids, MAX_AUTO_SCALING_INSTANCE_IDS)).stream()
                .flatMap(chunk -> new BatchQuery.Builder()
                        .requesting(new DescribeAutoScalingInstancesRequest().withInstanceIds(chunk))
                        .settingNewToken((token, r) -> r.setNextToken(token))
                        .executingRequest(amazonAutoScaling::describeAutoScalingInstances)
                        .havingResultIn(DescribeAutoScalingInstancesResult::getAutoScalingInstances)
                        .havingNextTokenIn(DescribeAutoScalingInstancesResult::getNextToken)
                        .build()
                        .execute().stream())
                .collect(Collectors.toMap(AutoScalingInstanceDetails::getInstanceId, Function.identity()));
        Map<String, AwsInstance.SpotRequestDetails> spotRequests = describeSpotRequests(instances);
        // Each EC2 instance becomes one AwsInstance. Profile and state are null-checked, and the
        // two detail maps give null for an instance outside any group or without a spot request.
        return instances.stream()
                .map(instance -> new AwsInstance.Builder()
                        .withRegion(region)
                        .withInstanceId(instance.getInstanceId())
                        .withPrivateIpAddress(instance.getPrivateIpAddress())
                        .withPublicIpAddress(instance.getPublicIpAddress())
                        .withPublicDnsName(instance.getPublicDnsName())
                        .withImageId(instance.getImageId())
                        .withIamInstanceProfileArn(instance.getIamInstanceProfile() == null ? null
                                : instance.getIamInstanceProfile().getArn())
                        .withState(instance.getState() == null ? null : instance.getState().getName())
                        .withTags(instance.getTags().stream()
                                .map(tag -> AwsResourceTag.create(tag.getKey(), tag.getValue()))
                                .collect(Collectors.toList()))
                        .withAutoScalingDetails(autoScalingDetails.get(instance.getInstanceId()))
                        .withSpotRequestDetails(spotRequests.get(instance.getInstanceId()))
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * The spot request details by instance id; EC2 is asked only when some instance has a spot request.
     */
    private Map<String, AwsInstance.SpotRequestDetails> describeSpotRequests(List<Instance> instances) {
        // Only instances launched from a spot request carry its id; the rest give null and are
        // dropped.
        List<String> requestIds = instances.stream()
                .map(Instance::getSpotInstanceRequestId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (requestIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Keyed by the instance each request belongs to, so toAwsInstances can look details up by
        // instance id; only the request id is kept in the details.
        return amazonEC2.describeSpotInstanceRequests(new DescribeSpotInstanceRequestsRequest()
                        .withSpotInstanceRequestIds(requestIds))
                .getSpotInstanceRequests().stream()
                .collect(Collectors.toMap(SpotInstanceRequest::getInstanceId,
                        request -> new AwsInstance.SpotRequestDetails(request.getSpotInstanceRequestId())));
    }
}
