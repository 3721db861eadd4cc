/*
 * Holds the Admiral server nodes fetched over HTTP and hands out their addresses by random choice,
 * by round-robin, or from a short 2:1:1 queue. load clears every list, fetches the node list
 * through AdmiralHttpClient, parses it into the optimal list and shuffles it. It then copies the
 * optimal list into the cluster list and builds the queue from it. The cluster list feeds the
 * sequential lookup and size(). The queue is drained by getAddressWithRule211 and is only refilled
 * by the next load.
 */
package com.priberix.admiral.client.net;

import com.priberix.admiral.client.net.http.AdmiralHttpClient;
import com.priberix.admiral.client.utils.JsonParser;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admiral网络节点容器
 */
public class AdmiralServerNodeList {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AdmiralServerNodeList.class);
    
    private final List<AdmiralNode> optimalNodes = new ArrayList<AdmiralNode>();//最优区域的节点
    
    private final List<AdmiralNode> nonOptimalNodes = new ArrayList<AdmiralNode>();//非最优区域的节点
    
    /**
     * 群集服务器节点
     */
    private final List<AdmiralNode> clusterNodes = new ArrayList<AdmiralNode>();
    
    /**
     * 生成2:1:1模型的队列结构
     */
    private final Queue<AdmiralNode> queue211 = new LinkedList<AdmiralNode>();
    
    /**
     * This is the round-robin counter for getAddressSequentially. clear() replaces it, so after a
     * reload the counting starts again at index 0.
     */
    private AtomicInteger sequence = new AtomicInteger(0);
    
    /**
     * 加载服务器节点(从Admiral的HTTP接口中加载Admiral服务节点)
     */
    public boolean load() {
        // clear runs before the fetch, so a failed load leaves every list empty and size() returns
        // 0.
        clear();
        synchronized (this) {
            String getNodesListResult;
            // 请求Admiral的HTTP接口
            try {
                getNodesListResult = AdmiralHttpClient.requestNodesList();
            } catch (Exception e1) {
                LOGGER.error("The HTTP interface which getting server nodes returns an error", e1);
                return false;
            }
            // 处理Admiral的HTTP接口的返回结果
            try {
                // The shuffle must run before addCluster, because the cluster list copies the
                // shuffled order; the sequential and first-address lookups then start from a
                // random node.
                addOptimal(JsonParser.convertToAddressList(getNodesListResult, true));
                Collections.shuffle(optimalNodes);
                addCluster();
                // The queue is built last because it reads optimalNodes, which must already be
                // filled.
                generate211Queue();
                return true; //加载Admiral服务器成功! 
            } catch (Exception e) {
                LOGGER.error("Parsing result has an error", e);
                return false;//加载Admiral服务器失败! 
            }
        }
    }
    
    /**
     * 生成2:1:1队列：随机选出的第一个节点入队两次，另一个随机节点入队一次
     */
    protected void generate211Queue() {
        
        List<AdmiralNode> removedTheFirstNodes = new ArrayList<AdmiralNode>();
        
        AdmiralNode firstNode;
        if (!optimalNodes.isEmpty()) {
            
            firstNode = getRandomAddress(true);
            
        } else {
            
            firstNode = getRandomAddress(false);
        }
        
        // The candidates come from the same list as firstNode, with every node equal to it left
        // out. Example: with nodes A, B, C and first=B, the candidates are A and C, and the queue
        // becomes B, B, then A or C.
        for (AdmiralNode admiralNode : !optimalNodes.isEmpty() ? optimalNodes : nonOptimalNodes) {
            
            if (!admiralNode.equals(firstNode)) {
                
                removedTheFirstNodes.add(admiralNode.clone());
            }
        }
        
        AdmiralNode secondNode;
        if (!removedTheFirstNodes.isEmpty()) {
            
            // nextInt(int n)返回一个伪随机数，它是取自此随机数生成器序列的介于0（包括）和指定值（不包括）之间的int值
            secondNode = removedTheFirstNodes.get(new Random().nextInt(removedTheFirstNodes.size()));
            
        } else {
            
            // With a single node, the queue holds only that node twice.
            secondNode = null;
        }
        
        // When both lists are empty, firstNode is null, the queue stays empty and
        // getAddressWithRule211 returns null.
        if (firstNode != null) {
            
            queue211.add(firstNode);
            
            queue211.add(firstNode);
        }
        
        if (secondNode != null) {
            
            queue211.add(secondNode);
        }
    }
    
    /**
     * 添加最优区域服务节点
     */
    protected void addOptimal(List<AdmiralNode> serverNodesAddress) {
        
        // Null or empty input leaves the list unchanged.
        if (serverNodesAddress == null || serverNodesAddress.isEmpty()) {
            return;
        }
        optimalNodes.addAll(serverNodesAddress);// list包含所有元素,追加到结尾处
    }
    
    /**
     * 添加非最优区域服务节点
     */
    protected void addNonOptimal(List<AdmiralNode> serverNodesAddress) {
        
        if (serverNodesAddress == null || serverNodesAddress.isEmpty()) {
            return;
        }
        nonOptimalNodes.addAll(serverNodesAddress);
        // Nodes already held as optimal are removed, so no node sits in both lists. This relies on
        // addOptimal running first.
        nonOptimalNodes.removeAll(optimalNodes);
    }
    
    protected void addCluster() {
        clusterNodes.addAll(optimalNodes);
    }
    
    /**
     * 从服务器服务节点中获取随机的服务地址
     * =============集群采用随机负载均衡方式===================
     * 1.最优区
     * 2.非最优区
     */
    public AdmiralNode getRandomAddress(boolean isOptimal) {
        
        // A fresh Random is made on every call. The result is null when the chosen list is empty;
        // the method does not fall back to the other list.
        if (isOptimal) {
            if (optimalNodes != null && optimalNodes.size() > 0) {
                // size() 元素个数
                int randomIndex = new Random().nextInt(optimalNodes.size());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Get random admiral server address : {}", optimalNodes.get(randomIndex));
                }
                return optimalNodes.get(randomIndex);
            }
            
        } else {
            if (nonOptimalNodes != null && nonOptimalNodes.size() > 0) {
                
                int randomIndex = new Random().nextInt(nonOptimalNodes.size());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Get random non-optimal admiral server address : {}", nonOptimalNodes.get(randomIndex));
                }
                return nonOptimalNodes.get(randomIndex);
            }
        }
        return null;
    }
    
    /**
     * 获得服务器节点地址第一个
     */
    @Deprecated
    public InetSocketAddress getFirstAddress() {
        // Falls back to the cluster list when the optimal list is empty. The result is null when
        // both are empty.
        if (optimalNodes != null && optimalNodes.size() > 0) {
            return optimalNodes.get(0).getAddress();
        } else if (clusterNodes != null && clusterNodes.size() > 0) {
            return clusterNodes.get(0).getAddress();
        }
        
        return null;
    }
    
    /**
     * 顺序地址,依次获得服务器地址
     */
    public InetSocketAddress getAddressSequentially() {
        if (clusterNodes != null && clusterNodes.size() > 0) {
            // 因为不断遍历，超过容器的元素个数 所以采取求余
            int index = sequence.getAndIncrement() % clusterNodes.size();//原子 ++
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Get sequence {} admiral server address : {}", sequence, clusterNodes.get(index));
            }
            return clusterNodes.get(index).getAddress();
        }
        
        return null;
    }
    
    /**
     * 根据"2:1:1"原则的原始服务地址
     */
    public InetSocketAddress getAddressWithRule211() {
        // poll removes the head, so each load yields at most three addresses here, after which the
        // method returns null.
        AdmiralNode result = queue211.poll();
        if (result == null) {
            return null;
        } else {
            return result.getAddress();
        }
    }
    
    /**
     * 服务节点数量
     */
    public int size() {
        // This counts the cluster nodes, which after load are the parsed optimal nodes.
        return clusterNodes.size();
    }
    
    /**
     * 清除缓冲[最优，非最优，群集服务器节点，2:1:1队列]
     */
    public void clear() {
        // Synchronized on this, the same lock load holds while it refills the lists.
        synchronized (this) {
            optimalNodes.clear();
            clusterNodes.clear();
            nonOptimalNodes.clear();
            queue211.clear();
            sequence = new AtomicInteger(0);
        }
    }
}
