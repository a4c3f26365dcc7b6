/*
 * Resolves this machine by its IP among the instances of the configured groups. It then loops:
 * write the first free prefixed name, wait through Sleeper, reread every group and check the names
 * again. Each round reads all groups afresh, so Name tags that other machines set in the meantime
 * are seen.
 */
package pl.beltenex.commons.aws;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Names this machine with the prefix plus the lowest positive number that no instance of the given
 * Auto Scaling groups uses, and picks again while the name turns out to be duplicated after a wait.
 */
public class InstanceNameUpdater {
    private final IpProvider ipProvider;
    private final String prefix;
    private final Ec2Wrapper ec2Wrapper;
    private final List<String> autoScalingGroups;
    private final Sleeper sleeper;

    public InstanceNameUpdater(IpProvider ipProvider, String prefix, Ec2Wrapper ec2Wrapper,
            List<String> autoScalingGroups, Sleeper sleeper) {
        this.ipProvider = ipProvider;
        this.prefix = prefix;
        this.ec2Wrapper = ec2Wrapper;
        this.autoScalingGroups = autoScalingGroups;
        this.sleeper = sleeper;
    }

    public String updateEc2InstanceName() {
        String ip;
        try {
            ip = ipProvider.getIp();
        } catch (IpResolutionException e) {
            // A failed IP lookup cannot be recovered from here, so it is rethrown unchecked with
            // the original cause kept.
            throw new IllegalStateException(e);
        }
        List<Instance> instances = readInstances();
        // Matching uses the public address only; orElseThrow throws NoSuchElementException when no
        // listed instance has this IP.
        Instance thisMachine = instances.stream()
                .filter(instance -> ip.equals(instance.getPublicIpAddress()))
                .findFirst()
                .orElseThrow();
        // The list includes this machine's own current Name, so a rerun on a machine already named
        // node-1 with no peers picks node-2.
        List<String> names = namesOf(instances);
        String name;
        do {
            name = firstFreeName(names);
            ec2Wrapper.setInstanceName(thisMachine, name);
            sleeper.sleep();
            names = namesOf(readInstances());
        } while (Collections.frequency(names, name) > 1);
        return name;
    }

    private List<Instance> readInstances() {
        return autoScalingGroups.stream()
                .flatMap(group -> ec2Wrapper.describeInstances(group).stream())
                .collect(Collectors.toList());
    }

    private static List<String> namesOf(List<Instance> instances) {
        return instances.stream()
                .flatMap(instance -> instance.getTags().stream())
                .filter(tag -> "Name".equals(tag.getKey()))
                .map(Tag::getValue)
                .collect(Collectors.toList());
    }

    private String firstFreeName(List<String> names) {
        int number = 1;
        // This is a linear search from 1. With names [node-1, node-3] and prefix "node-", node-1
        // is taken, and node-2 is free and returned.
        while (names.contains(prefix + number)) {
            number++;
        }
        return prefix + number;
    }
}
