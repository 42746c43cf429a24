/*
 * Checks the network path from the phone to the configured server and returns a pass/fail result
 * with a numbered, human-readable log. diagnose normalizes the URL, finds the phone's LAN address
 * with getPhoneLanIp, and resolves host and port. It then compares the first three octets via
 * subnetPrefix, tries a raw TCP connect, and only after that probes /api/health over HTTP. A
 * failing address parse, TCP connect or HTTP probe fills summary and detail and ends the check,
 * while the phone-IP and subnet steps only add log lines. Each network step blocks for up to 3
 * seconds.
 */
package com.welmerix.cartoninspector.net;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 手机端连通性排查：本机局域网 IP → 目标主机:端口 TCP 连接 → HTTP 握手。
 */
public final class ConnectionDiagnostics {

    /**
     * The private constructor means only the static methods are used.
     */
    private ConnectionDiagnostics() {}

    /**
     * ok becomes true only after the health probe answers HTTP 200. detail joins every step's line
     * with newlines.
     */
    public static final class Report {
        public String phoneIp;
        public String targetHost;
        public int targetPort;
        public boolean ok;
        public String summary;
        public String detail;
    }

    /** 获取手机当前活跃局域网 IPv4（仅取 192.168/10/172 开头的第一个地址） */
    public static String getPhoneLanIp() {
        try {
            // Any exception, such as no interfaces being available, ends the scan with an empty
            // string.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) continue;
                    String ip = addr.getHostAddress();
                    if (ip == null) continue;
                    // The first matching address in enumeration order is returned. An empty result
                    // makes steps 3 and 4 report that the phone has no Wi-Fi.
                    if (ip.startsWith("192.168.") || ip.startsWith("10.") || ip.startsWith("172.")) {
                        return ip;
                    }
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** 取 IPv4 前三段用于粗略判断是否同网段 */
    private static String subnetPrefix(String ip) {
        if (ip == null) return "";
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return "";
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    /** 执行完整连通性排查（建议在后台线程调用） */
    public static Report diagnose(String serverUrl) {
        Report r = new Report();
        List<String> lines = new ArrayList<>();
        String base = serverUrl == null ? "" : serverUrl.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) base = "http://" + base;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);

        // 步骤1：手机 IP
        r.phoneIp = getPhoneLanIp();
        if (r.phoneIp.isEmpty()) {
            lines.add("[1] 手机网络：未检测到局域网 IP（可能未连 Wi-Fi 或正使用 4G/5G 流量）");
        } else {
            lines.add("[1] 手机局域网 IP：" + r.phoneIp);
        }

        // 步骤2：解析目标地址
        URL url;
        try {
            url = new URL(base);
            String host = url.getHost();
            int port = url.getPort() > 0 ? url.getPort() : ("https".equalsIgnoreCase(url.getProtocol()) ? 443 : 80);
            // An input of only a scheme parses but has an empty host, and this routes it into the
            // format-error return.
            if (host == null || host.isEmpty()) throw new IllegalArgumentException("空主机名");
            r.targetHost = host;
            r.targetPort = port;
            lines.add("[2] 目标服务端：" + host + ":" + port);
        } catch (Exception e) {
            r.ok = false;
            r.summary = "服务端地址格式错误";
            lines.add("[2] 地址解析失败：" + e.getMessage());
            lines.add("\n建议：请扫描电脑客户端二维码，或输入如 http://192.168.1.100:8080");
            r.detail = String.join("\n", lines);
            return r;
        }

        // 步骤3：同网段提示（非硬失败）
        String phoneSub = subnetPrefix(r.phoneIp);
        String targetSub = subnetPrefix(r.targetHost);
        // This needs a non-empty phone prefix to match. The target prefix is empty when the host
        // is a name rather than an IPv4 address.
        boolean sameSubnet = !phoneSub.isEmpty() && phoneSub.equals(targetSub);
        if (r.phoneIp.isEmpty()) {
            lines.add("[3] 同网段比对：失败（请先将手机接入电脑所在的车间 Wi-Fi）");
        } else if (!targetSub.isEmpty() && !sameSubnet) {
            lines.add("[3] 同网段比对：警告（手机 " + phoneSub + ".x 与电脑 " + targetSub + ".x 不在同一网段）");
        } else {
            lines.add("[3] 同网段比对：正常（同属 " + phoneSub + ".x 网段）");
        }

        // 步骤4：TCP 端口连通性
        long t0 = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            // Connecting only proves the port is reachable. Try-with-resources closes the socket
            // right away, and step 5 opens its own connection.
            socket.connect(new InetSocketAddress(r.targetHost, r.targetPort), 3000);
            lines.add("[4] TCP 端口连通：正常（耗时 " + (System.currentTimeMillis() - t0) + " ms）");
        } catch (SocketTimeoutException e) {
            r.ok = false;
            r.summary = "TCP 端口连接超时（疑似防火墙/杀毒软件拦截或跨网段）";
            lines.add("[4] TCP 端口连通：超时（3000ms 无响应）");
            lines.add("\n排查建议：");
            // The extra hints reuse the step 1 and step 3 results to name the most likely cause.
            if (r.phoneIp.isEmpty()) {
                lines.add("• 请先关闭移动流量，将手机连接到电脑所在的局域网 Wi-Fi。");
            } else if (!targetSub.isEmpty() && !sameSubnet) {
                lines.add("• 手机(" + r.phoneIp + ")与电脑(" + r.targetHost + ")不在同一网段：请检查是否连了访客 Wi-Fi，或在电脑端切换对应网卡 IP 再扫码。");
            }
            lines.add("• 请在电脑端关闭系统防火墙（Windows Defender / macOS 防火墙）及杀毒软件（360、火绒、腾讯电脑管家），或放行 TCP 端口 " + r.targetPort + "。");
            r.detail = String.join("\n", lines);
            return r;
        } catch (ConnectException e) {
            r.ok = false;
            r.summary = "电脑可达但服务端口被拒绝（服务端未启动或端口不一致）";
            lines.add("[4] TCP 端口连通：被拒绝 (" + e.getMessage() + ")");
            lines.add("\n排查建议：\n• 电脑网络已连通，但端口 " + r.targetPort + " 未监听。\n• 请确认电脑客户端已启动，并核对客户端界面显示的端口号。");
            r.detail = String.join("\n", lines);
            return r;
        } catch (UnknownHostException e) {
            r.ok = false;
            r.summary = "无法解析主机地址";
            lines.add("[4] TCP 端口连通：无法解析主机 " + r.targetHost);
            r.detail = String.join("\n", lines);
            return r;
        } catch (Exception e) {
            r.ok = false;
            r.summary = "TCP 连接异常：" + e.getMessage();
            lines.add("[4] TCP 端口连通：失败 (" + e.getMessage() + ")");
            r.detail = String.join("\n", lines);
            return r;
        }

        // 步骤5：HTTP 握手（健康探针）
        HttpURLConnection conn = null;
        try {
            URL probe = new URL(base + "/api/health");
            conn = (HttpURLConnection) probe.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // getResponseCode sends the request and waits for the status, limited by both 3000 ms
            // timeouts. Any code other than 200 is reported as failure.
            int code = conn.getResponseCode();
            if (code == 200) {
                r.ok = true;
                r.summary = "连接成功";
                lines.add("[5] HTTP 服务握手：成功 (HTTP 200)");
            } else {
                r.ok = false;
                r.summary = "服务端返回异常状态码 HTTP " + code;
                lines.add("[5] HTTP 服务握手：异常 (HTTP " + code + ")");
            }
        } catch (Exception e) {
            r.ok = false;
            r.summary = "HTTP 接口握手失败：" + e.getMessage();
            lines.add("[5] HTTP 服务握手：失败 (" + e.getMessage() + ")");
        } finally {
            // Disconnecting in finally releases the connection on success, on a non-200 status and
            // on an exception.
            if (conn != null) conn.disconnect();
        }
        r.detail = String.join("\n", lines);
        return r;
    }
}
