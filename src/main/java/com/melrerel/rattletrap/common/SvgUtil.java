/*
 * Marks up a flowchart drawn as an SVG DOM. It finds labelled shapes (rect elements and four-point
 * parallelogram path elements), colours each one by a per-node result, attaches a click script
 * carrying details, and colours the connector paths between shapes. A shape's label is read from
 * the following sibling g element, either as text under a switch, a div or spans. Two shapes count
 * as connected when some path's first and last coordinate pairs lie within 20 units of a point of
 * each shape. The caller-owned nodeElements list is the shared state: updateStartElement seeds it,
 * updateNodeElements accepts only shapes connected to something already in it and appends each
 * match, and updateLineElements then colours paths between every pair in it, all in place on the
 * given Document.
 */
package com.melrerel.rattletrap.common;

import com.alibaba.fastjson.JSONObject;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.CodeUtil;
import com.melrerel.common.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SvgUtil {

    private static final Logger log = LoggerFactory.getLogger(SvgUtil.class);

    // 定义正则表达式来匹配SVG路径中的点信息
    public static Pattern PATH_PATTERN = Pattern.compile("([ML])\\s*(\\d+\\.?\\d*)\\s*(\\d+\\.?\\d*)");

    // 定义一个正则表达式来匹配路径数据中的四边形数据
    public static Pattern QUADRILATERAL_PATTERN = Pattern.compile(
            "[MmLl][\\s,]*[-+]?[0-9]*\\.?[0-9]+[\\s,]*[-+]?[0-9]*\\.?[0-9]+");

    // 定义一个正则表达式来查询path中的坐标点
    public static Pattern PATH_POINT_PATTERN = Pattern.compile("(\\d+\\.?\\d*)\\s+(\\d+\\.?\\d*)");

    /**
     * Start and end labels are recognised by containing both characters of a pair, in any order,
     * after spaces are removed; for example "开 始节点" matches the start pair.
     */
    public static String START_TAG_1 = "开";
    public static String START_TAG_2 = "始";
    public static String END_TAG_1 = "结";
    public static String END_TAG_2 = "束";


    /**
     * 给SVG中的元素添加点击事件
     * @param element 元素
     * @param content 内容
     */
    public static void addTextBelowElement(Element element, List<String> content) {
        // Despite the method name, no visible text is added: the lines are joined with newlines
        // and logged to the browser console by a script when the element is clicked, one line per
        // list entry, with spaces turned into non-breaking spaces.
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < content.size(); i++) {
            msg.append(content.get(i).replaceAll( " ", "\u00A0")).append("\n");
        }
        // msg gets a newline for every entry, so it is empty only when content is empty, and
        // nothing is changed then.
        if (StringUtil.isEmpty(msg)) {
            return;
        }
        if (element == null) {
            return;
        }
        // Escaping keeps quotes, backslashes and newlines in the text from ending the
        // single-quoted literal inside console.log.
        String text = escapeJavaScriptString(msg.toString());
        Element svgRoot = element.getOwnerDocument().getDocumentElement();
        // A fresh id from CodeUtil.generate15UUID replaces any existing id on the element so that
        // the script's getElementById can find it.
        String elementId = CodeUtil.generate15UUID();
        element.setAttributeNS(null, "id", elementId);
        Element scriptElement = element.getOwnerDocument().createElementNS("http://www.w3.org/2000/svg", "script");
        scriptElement.setAttribute("type", "text/ecmascript");
        String scriptContent =
                "window.addEventListener('load', function() {\n" +
                        "    var rect = document.getElementById('" + elementId + "');\n" +
                        "    if (rect) {\n" +
                        "        rect.addEventListener('click', function() {\n" +
                        "            console.log('" + text + "');" +
                        "        });\n" +
                        "    }\n" +
                        "});\n";
        scriptElement.appendChild(element.getOwnerDocument().createTextNode(scriptContent));
        // The script goes under the document root rather than next to the element, and it waits
        // for window load so the element exists by the time it is looked up.
        svgRoot.appendChild(scriptElement);
    }

    /**
     * 将文本转成JavaScript的字符串
     * @param input input
     * @return 转成JavaScript的字符串
     */
    public static String escapeJavaScriptString(String input) {
        // 替换可能影响JavaScript字符串的特殊字符
        String escaped = input
                .replace("\\", "\\\\")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("'", "\\'")
                .replace("\"", "\\\"");
        // Backslashes are replaced before the other characters; otherwise the backslashes just
        // inserted for newlines, carriage returns and quotes would be doubled as well.
        return escaped;
    }

    /**
     * 判斷是否是平行四邊形
     */
    public static boolean isParallelogram(String d) {
        // Points come from the M and L commands only, so a closing Z adds none and a shape drawn
        // with four commands gives four points; any other count is rejected.
        Point[] points = extractPoints(d);
        if (points.length != 4) {
            return false;
        }
        // 检查两组对边是否平行
        if (areParallel(points[0], points[1], points[2], points[3]) ||
                areParallel(points[1], points[2], points[3], points[0])) {
            return false;
        }
        // Reached only when both pairs of opposite edges have a cross product within 1e-9 of zero.
        // Example: for (0,0), (10,0), (12,5), (2,5), edge 0→1 is (10,0) and edge 2→3 is (-10,0),
        // giving 0; edge 1→2 is (2,5) and edge 3→0 is (-2,-5), giving 2·(-5) − 5·(-2) = 0.
        return true;
    }

    /**
     * Used by extractPoints to pull the two numbers out of a segment matched by
     * QUADRILATERAL_PATTERN; a sign and a leading dot are allowed, as in "-.5" or "+3".
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+");

    // 解析点
    public static Point[] extractPoints(String d) {
        // Returns the points in path order. Lowercase m and l values are offsets from the previous
        // point, which starts at (0,0); for example "M10 10 l5 0 l0 5" gives (10,10), (15,10),
        // (15,15).
        List<Point> points = new ArrayList<>();
        Matcher matcher = QUADRILATERAL_PATTERN.matcher(d);
        double curX = 0;
        double curY = 0;
        while (matcher.find()) {
            String seg = matcher.group();
            // The command letter is cut off first so that the first number found is x and the
            // second is y.
            Matcher num = NUMBER_PATTERN.matcher(seg.substring(1));
            num.find();
            double x = Double.parseDouble(num.group());
            num.find();
            double y = Double.parseDouble(num.group());
            if (Character.isLowerCase(seg.charAt(0))) {
                x += curX;
                y += curY;
            }
            // The current point is updated after absolute commands too, so a relative command that
            // follows an M is offset from that M.
            curX = x;
            curY = y;
            points.add(new Point(x, y));
        }
        return points.toArray(new Point[0]);
    }

    // 判断两个向量的叉积是否不为零，不平行时返回true
    public static boolean areParallel(Point p1, Point p2, Point p3, Point p4) {
        // A[0]*B[1] − A[1]*B[0] is the 2D cross product of p1→p2 and p3→p4. For A=(10,0) and
        // B=(0,5) it is 50, so the edges are not parallel and true is returned; any magnitude
        // under 1e-9 gives false.
        double[] A = {p2.x - p1.x, p2.y - p1.y};
        double[] B = {p4.x - p3.x, p4.y - p3.y};
        double dotProduct = A[0] * B[1] - A[1] * B[0];
        return !(Math.abs(dotProduct) < 1e-9);
    }

    // 表示SVG路径中的一个点
    public static class Point {
        public double x;
        public double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public void setX(final double x) {
            this.x = x;
        }

        public void setY(final double y) {
            this.y = y;
        }
    }

    /**
     * 判断给定的d属性是否包含四边形数据
     *
     * @param d SVG路径的d属性
     * @return 如果包含四边形数据返回true，否则返回false
     */
    public static boolean isQuadrilateral(String d) {
        // 使用正则表达式进行匹配
        Matcher matcher = QUADRILATERAL_PATTERN.matcher(d);
        // 计算匹配的数量
        int count = 0;
        // Counts the M and L commands. For "M0 0 L10 0 L10 10 L0 10 Z" there are four, and the
        // trimmed string ends in Z, so true is returned; a fifth command or no closing Z or z
        // gives false.
        while (matcher.find()) {
            count++;
        }
        // 如果匹配到4组数据，则认为包含四边形数据
        return count == 4 && (d.trim().endsWith("Z") || d.trim().endsWith("z"));
    }

    /**
     * Walks forward through the siblings of rect, skipping non-elements and any g without a div.
     * It returns the first div found at any depth inside the first g that has one, or null if
     * there is none.
     */
    public static Element getFollowingDivText(Element rect) {
        // 查找rect后面兄弟节点的div元素
        Node nextSibling = rect.getNextSibling();
        while (nextSibling != null) {
            if (nextSibling.getNodeType() == Node.ELEMENT_NODE) {
                Element nextElement = (Element) nextSibling;
                if ("g".equals(nextElement.getTagName())) {
                    // 如果找到了g标签，查找其中的div元素
                    NodeList divs = nextElement.getElementsByTagName("div");
                    if (divs.getLength() > 0) {
                        // 如果找到了div元素，返回该元素
                        Element div = (Element) divs.item(0);
                        return div;
                    }
                }
            }
            nextSibling = nextSibling.getNextSibling();
        }
        // 如果没有找到对应的g标签或div元素，返回null
        return null;
    }

    /**
     * Unlike getFollowingDivText, only the first following g sibling is examined. If that g has no
     * switch, or its first switch has no text descendant, null is returned without looking at
     * later g siblings.
     */
    public static Element getTextFromSiblingGElement(Element startingElement) {
        // 查找后续兄弟节点中第一个名为"g"的节点
        Node sibling = startingElement.getNextSibling();
        while (sibling != null && (!(sibling instanceof Element) || !"g".equals(((Element) sibling).getTagName()))) {
            sibling = sibling.getNextSibling();
        }

        // 如果找到了名为"g"的兄弟节点
        if (sibling != null) {
            Element gElement = (Element) sibling;
            // 查找名为"switch"的子元素
            NodeList switchList = gElement.getElementsByTagName("switch");
            if (switchList.getLength() > 0) {
                // 查找第一个"switch"子元素中的"text"元素
                Element switchElement = (Element) switchList.item(0);
                NodeList textList = switchElement.getElementsByTagName("text");
                if (textList.getLength() > 0) {
                    return (Element) textList.item(0);
                }
            }
        }

        return null;
    }


    /**
     * Collects every span under the first following g sibling, keyed by its text content. Spans
     * with identical text keep only the last one, and the HashMap has no order, so callers that
     * stop at the first matching entry may pick any matching span. The map is empty when there is
     * no g sibling or it holds no spans.
     */
    public static Map<String, Element> getFollowingSpanTexts(Element path) {
        Map<String, Element> spanTextAndElementMap = new HashMap<>();
        Node nextSibling = path.getNextSibling();
        while (nextSibling != null) {
            if (nextSibling instanceof Element) {
                Element nextElement = (Element) nextSibling;
                if ("g".equals(nextElement.getTagName())) {
                    // 如果找到了g标签，查找其中的span元素
                    NodeList spans = nextElement.getElementsByTagName("span");
                    for (int j = 0; j < spans.getLength(); j++) {
                        Element span = (Element) spans.item(j);
                        spanTextAndElementMap.put(span.getTextContent(), span);
                    }
                    // 找到g标签后，不再继续遍历
                    return spanTextAndElementMap;
                }
            }
            nextSibling = nextSibling.getNextSibling();
        }
        // 如果没有找到对应的g标签，返回空
        return spanTextAndElementMap;
    }


    /**
     * Returns the first id, in the set's iteration order, that occurs anywhere in text, so with
     * ids "A1" and "A12" either may be returned for the text "A12"; null when no id occurs.
     */
    public static String getIdMatched(String text, Set<String> nodeIds) {
        for (String id : nodeIds) {
            if (text.contains(id)) {
                return id;
            }
        }
        return null;
    }

    /**
     * Same substring test as getIdMatched, reporting only whether any id occurs.
     */
    public static boolean isMatched(String text, Set<String> nodeIds) {
        for (String id : nodeIds) {
            if (text.contains(id)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 确定两个元素之间是否存在线段，并返回线段(即path元素)
     */
    public static Element findPathBetweenElements(Element element1, Element element2, Document doc) {
        // 获取所有的path元素
        NodeList pathNodes = doc.getElementsByTagName("path");
        // Checks every path in the document, including element1 or element2 themselves when they
        // are paths. A path links the two when its first coordinate pair is within 20 units of a
        // point of one element and its last pair is within 20 of a point of the other, in either
        // direction; the first such path in document order is returned.
        for (int i = 0; i < pathNodes.getLength(); i++) {
            Element path = (Element) pathNodes.item(i);
            List<Point> linPoints = getMidPointsByPath(path);
            // A path with fewer than two coordinate pairs has no line to test and is skipped.
            if (linPoints.size() < 2) {
                continue;
            }
            Point start = linPoints.get(0);
            Point end = linPoints.get(linPoints.size() - 1);

            List<Point> midPoints1 = getPoints(element1);
            List<Point> midPoints2 = getPoints(element2);
            // 验证线段的端点是否与element1和element2的点重合
            if ((isPointMatched(midPoints1, start) && isPointMatched(midPoints2, end)) ||
                    (isPointMatched(midPoints1, end) && isPointMatched(midPoints2, start))) {
                return path;
            }
        }
        return null; // 如果没有找到符合条件的线段，则返回null
    }

    /**
     * Gives the candidate endpoints for connection tests: the four side midpoints of a rect, every
     * coordinate pair of a path, and nothing for any other tag, so shapes with other tags never
     * connect.
     */
    public static List<Point> getPoints(Element element) {
        if ("rect".equals(element.getTagName())) {
            return getMidPointsByRect(element);
        } else if ("path".equals(element.getTagName())) {
            return getMidPointsByPath(element);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 提取svg中path的所有坐标点
     */
    public static List<Point> getMidPointsByPath(Element pathElement) {
        // Despite the method name, every coordinate pair found in d is returned, not midpoints.
        List<Point> points = new ArrayList<>();
        // 获取d属性
        String d = pathElement.getAttribute("d");
        // 使用正则表达式提取所有坐标点
        Matcher matcher = PATH_POINT_PATTERN.matcher(d);
        while (matcher.find()) {
            double x = Double.parseDouble(matcher.group(1));
            double y = Double.parseDouble(matcher.group(2));
            points.add(new Point(x, y));
        }
        return points;
    }

    /**
     * 提取svg中rect元素的中点
     */
    public static List<Point> getMidPointsByRect(Element rectElement) {
        // Returns the midpoints of the top, right, bottom and left sides, in that order. For
        // example, x=0, y=0, width=100, height=40 gives (50,0), (100,20), (50,40), (0,20). A
        // non-numeric attribute makes parseDouble throw NumberFormatException.
        List<Point> midPoints = new ArrayList<>();
        // 获取x, y, width和height属性
        double x = Double.parseDouble(rectElement.getAttribute("x"));
        double y = Double.parseDouble(rectElement.getAttribute("y"));
        double width = Double.parseDouble(rectElement.getAttribute("width"));
        double height = Double.parseDouble(rectElement.getAttribute("height"));
        // 计算四条边上的中间点坐标
        // 上边中点（x + width / 2, y）
        double midTopX = x + width / 2;
        double midTopY = y;
        Point midTop = new Point(midTopX, midTopY);
        midPoints.add(midTop);
        // 右边中点（x + width, y + height / 2）
        double midRightX = x + width;
        double midRightY = y + height / 2;
        Point midRight = new Point(midRightX, midRightY);
        midPoints.add(midRight);
        // 下边中点（x + width / 2, y + height）
        double midBottomX = x + width / 2;
        double midBottomY = y + height;
        Point midBottom = new Point(midBottomX, midBottomY);
        midPoints.add(midBottom);
        // 左边中点（x, y + height / 2）
        double midLeftX = x;
        double midLeftY = y + height / 2;
        Point midLeft = new Point(midLeftX, midLeftY);
        midPoints.add(midLeft);
        return midPoints;
    }

    /**
     * 判断point点是否和midPoints中任意一个点一致
     */
    public static boolean isPointMatched(List<Point> midPoints, Point point) {
        // The tolerance is 20 units on each axis separately, a square box rather than a distance:
        // (50,0) matches (65,18) but not (71,0). An empty list never matches.
        for (Point midPoint : midPoints) {
            if (Math.abs(midPoint.getX() - point.getX()) <= 20 && Math.abs(
                    midPoint.getY() - point.getY()) <= 20) {
                return true;
            }
        }
        return false;
    }

    public static void updateStartElement(NodeList pathElements, NodeList rectElements, LinkedList<Element> nodeElements,
                                          Document svgDocument) {
        // Finds the start shape, fills it green and appends it to nodeElements. A shape qualifies
        // when its label holds both start characters and it connects to an element already in
        // nodeElements, which is true by default while the list is empty. Rects are tried first,
        // with the switch text checked before the div, and paths only when no rect qualified; no
        // parallelogram check is made here.
        boolean updateElement = false;
        // 矩形中的开始节点
        for (int i = 0; i < rectElements.getLength() && !updateElement; i++) {
            Element rectElement = (Element) rectElements.item(i);
            Element textElement = getTextFromSiblingGElement(rectElement);
            Element divElement = getFollowingDivText(rectElement);
            if (connectOtherElement(rectElement, nodeElements, svgDocument)) {
                if (null != textElement && textElement.getTextContent().replace(" ", "").contains(START_TAG_1) && textElement.getTextContent().replace(" ", "").contains(START_TAG_2)) {
                    rectElement.setAttribute("fill", "#00ff00");
                    updateElement = true;
                    nodeElements.add(rectElement);
                } else if (null != divElement && divElement.getTextContent().replace(" ", "").contains(START_TAG_1) && divElement.getTextContent().replace(" ", "").contains(START_TAG_2)) {
                    rectElement.setAttribute("fill", "#00ff00");
                    updateElement = true;
                    nodeElements.add(rectElement);
                    break;
                }
            }
        }
        // 判断是否已经找到开始节点
        if (updateElement) {
            return;
        }
        // 平行四边形中的开始节点
        for (int i = 0; i < pathElements.getLength() && !updateElement; i++) {
            Element pathElement = (Element) pathElements.item(i);
            Element textElement = getTextFromSiblingGElement(pathElement);
            Map<String, Element> spanTextAndElement = getFollowingSpanTexts(pathElement);
            if (connectOtherElement(pathElement, nodeElements, svgDocument)) {
                if (null != textElement && textElement.getTextContent().replace(" ", "").contains(START_TAG_1) && textElement.getTextContent().replace(" ", "").contains(START_TAG_2)) {
                    pathElement.setAttribute("fill", "#00ff00");
                    updateElement = true;
                    nodeElements.add(pathElement);
                } else {
                    for (Map.Entry<String, Element> entry : spanTextAndElement.entrySet()) {
                        String spanText = entry.getKey();
                        if (spanText.replace(" ", "").contains(START_TAG_1) && spanText.replace(" ", "").contains(START_TAG_2)) {
                            pathElement.setAttribute("fill", "#00ff00");
                            updateElement = true;
                            nodeElements.add(pathElement);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the end shape green without any connection check. Every rect whose switch text or div
     * label holds both end characters is filled, and the last of them in rectElements order is
     * returned. Paths are scanned only when no rect matched, and among them the first matching
     * path wins.
     */
    public static Element getEndElement(NodeList pathElements, NodeList rectElements) {
        Element endElement = null;
        // 矩形中的结束节点
        for (int i = 0; i < rectElements.getLength(); i++) {
            Element rectElement = (Element) rectElements.item(i);
            Element textElement = getTextFromSiblingGElement(rectElement);
            Element divElement = getFollowingDivText(rectElement);
            if (null != textElement && textElement.getTextContent().replace(" ", "").contains(END_TAG_1) && textElement.getTextContent().replace(" ", "").contains(END_TAG_2)) {
                rectElement.setAttribute("fill", "#00ff00");
                endElement = rectElement;
            }
            if (null != divElement && divElement.getTextContent().replace(" ", "").contains(END_TAG_1) && divElement.getTextContent().replace(" ", "").contains(END_TAG_2)) {
                rectElement.setAttribute("fill", "#00ff00");
                endElement = rectElement;
            }
        }
        // 判断是否已经找到结束节点
        if (null != endElement) {
            return endElement;
        }
        // 平行四边形中的结束节点
        for (int i = 0; i < pathElements.getLength() && null == endElement; i++) {
            Element pathElement = (Element) pathElements.item(i);
            Element textElement = getTextFromSiblingGElement(pathElement);
            Map<String, Element> spanTextAndElement = getFollowingSpanTexts(pathElement);
            if (null != textElement && textElement.getTextContent().replace(" ", "").contains(END_TAG_1) && textElement.getTextContent().replace(" ", "").contains(END_TAG_2)) {
                pathElement.setAttribute("fill", "#00ff00");
                endElement = pathElement;
            } else {
                for (Map.Entry<String, Element> entry : spanTextAndElement.entrySet()) {
                    String spanText = entry.getKey();
                    if (spanText.replace(" ", "").contains(END_TAG_1) && spanText.replace(" ", "").contains(END_TAG_2)) {
                        pathElement.setAttribute("fill", "#00ff00");
                        endElement = pathElement;
                        break;
                    }
                }
            }
        }
        return endElement;
    }

    /**
     * Processes results in list order. Each result is placed on a shape whose label contains its
     * compare text and that connects to a shape already in nodeElements, then the shape is
     * coloured and added to the list, so a result is placed only after some neighbour of its shape
     * has been placed.
     */
    public static void updateNodeElements(NodeList pathElements, NodeList rectElements, List<JSONObject> resList,
                                          List<Element> nodeElements, Map<String, Map<String, Object>> tuskCmpStepMap,
                                          Document svgDocument) {
        try {
            for (JSONObject res : resList) {
                String nodeId = res.getString("nodeId");
                String nodeGroupName = "";
                // When a step map exists for the node, it is stored under "tusk_cmp_step" for
                // addText2Element to read. Its cmp_group_name, if present, becomes the text to
                // look for instead of nodeName, and the matched label is then rewritten to
                // nodeName.
                if (tuskCmpStepMap.containsKey(nodeId)) {
                    Map<String, Object> tuskCmpStep = tuskCmpStepMap.get(nodeId);
                    res.put("tusk_cmp_step", tuskCmpStep);
                    if (tuskCmpStep.containsKey("cmp_group_name")) {
                        nodeGroupName = tuskCmpStep.get("cmp_group_name").toString();
                    }
                }
                String nodeName = res.getString("nodeName");
                String compareText = StringUtil.isNotEmpty(nodeGroupName) ? nodeGroupName : nodeName;
                boolean updateElement = false;
                // 优先使用path元素后的文本内容进行匹配
                for (int i = 0; i < pathElements.getLength() && !updateElement; i++) {
                    Element pathElement = (Element) pathElements.item(i);
                    // 从给定的path元素后提取text元素和span文本
                    Element textElement = getTextFromSiblingGElement(pathElement);
                    Map<String, Element> spanTextAndElementMap = getFollowingSpanTexts(pathElement);
                    if (connectOtherElement(pathElement, nodeElements, svgDocument)) {
                        // 尝试从text元素中获取文本并与compareText匹配
                        if (null != textElement && textElement.getTextContent().contains(compareText)) {
                            updateElement = updatePathElement(res, pathElement, nodeElements);
                            if (StringUtil.isNotEmpty(nodeGroupName)) {
                                textElement.setTextContent(nodeName);
                            }
                        } else {
                            // 如果text元素不匹配，尝试从span文本中匹配
                            for (Map.Entry<String, Element> entry : spanTextAndElementMap.entrySet()) {
                                String spanText = entry.getKey();
                                Element spanElement = entry.getValue();
                                if (spanText.contains(compareText)) {
                                    updateElement = updatePathElement(res, pathElement, nodeElements);
                                    if (StringUtil.isNotEmpty(nodeGroupName)) {
                                        spanElement.setTextContent(nodeName);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // A result placed on a path is not also tried against the rects.
                if (updateElement) {
                    continue;
                }
                // Rects are accepted on a label match alone, with the switch text checked before
                // the div.
                for (int i = 0; i < rectElements.getLength() && !updateElement; i++) {
                    Element rectElement = (Element) rectElements.item(i);
                    Element textElement = getTextFromSiblingGElement(rectElement);
                    Element divElement = getFollowingDivText(rectElement);
                    if (connectOtherElement(rectElement, nodeElements, svgDocument)) {
                        if (null != textElement && textElement.getTextContent().contains(compareText)) {
                            updateElement = updateRectElement(res, rectElement, nodeElements);
                            if (StringUtil.isNotEmpty(nodeGroupName)) {
                                textElement.setTextContent(nodeName);
                            }
                        } else if (null != divElement && divElement.getTextContent().contains(compareText)) {
                            updateElement = updateRectElement(res, rectElement, nodeElements);
                            if (StringUtil.isNotEmpty(nodeGroupName)) {
                                divElement.setTextContent(nodeName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Accepts a path only when d has exactly four M or L commands, ends in Z and has both pairs of
     * opposite edges parallel. Otherwise the element is left untouched, and false lets the caller
     * keep searching.
     */
    public static boolean updatePathElement(JSONObject node, Element element, List<Element> nodeElements) {
        if (isQuadrilateral(element.getAttribute("d")) && isParallelogram(element.getAttribute("d"))) {
            // 给svg元素增加可点击的功能
            addText2Element(element, nodeElements, node);
            return true;
        }
        return false;
    }

    /**
     * A successful node is filled green and, when a step map is present, gets a click script
     * listing the device name, then the input and output parameters as "key: value" lines, with
     * null values shown as empty. A failed node is filled red and its script shows the exception
     * text. The element is appended to nodeElements either way, so later nodes can connect to it.
     */
    public static void addText2Element(Element element, List<Element> nodeElements, JSONObject node) {
        if (node.getBoolean("isSuccess")) {
            // 将匹配到的元素标记颜色
            element.setAttribute("fill", "#00ff00");
            JSONObject tuskCmpStep = node.getJSONObject("tusk_cmp_step");
            if (CollectionUtil.isNotEmpty(tuskCmpStep)) {
                List<String> content = new ArrayList<>();
                String deviceName = tuskCmpStep.getString("device_name");
                content.add("设备名称: " + deviceName);
                JSONObject inputParams = tuskCmpStep.getJSONObject("input_params");
                if (CollectionUtil.isNotEmpty(inputParams)) {
                    content.add("输入参数");
                    for (Map.Entry<String, Object> entry : inputParams.entrySet()) {
                        try {
                            content.add(entry.getKey() + ": " + (null == entry.getValue() ? "" : entry.getValue().toString()));
                        } catch (Exception e) {
                            log.error("addText2Element error", e);
                        }
                    }
                }
                JSONObject outputParams = tuskCmpStep.getJSONObject("output_params");
                if (CollectionUtil.isNotEmpty(outputParams)) {
                    content.add("输出参数");
                    for (Map.Entry<String, Object> entry : outputParams.entrySet()) {
                        content.add(entry.getKey() + ": " + (null == entry.getValue() ? "" : entry.getValue().toString()));
                    }
                }
                // 添加文本和点击事件
                addTextBelowElement(element, content);
            }
            nodeElements.add(element);
        } else {
            // 将匹配到的元素标记颜色
            element.setAttribute("fill", "#ff0000");
            // 添加文本和点击事件
            addTextBelowElement(element, Collections.singletonList(node.getString("exception")));
            // 将匹配到的元素添加到列表中
            nodeElements.add(element);
        }
    }

    /**
     * Tests every unordered pair of collected shapes, so n shapes give n(n−1)/2 searches over all
     * paths; 4 shapes give 6. The first connecting path found for each pair gets a green stroke.
     */
    public static void updateLineElements(List<Element> nodeElements, Document svgDocument) {
        for (int i = 0; i < nodeElements.size() - 1; i++) {
            for (int j = i + 1; j < nodeElements.size(); j++) {
                Element lineElement = findPathBetweenElements(nodeElements.get(i), nodeElements.get(j), svgDocument);
                if (null != lineElement) {
                    lineElement.setAttribute("stroke", "#00ff00");
                }
            }
        }
    }

    /**
     * Colours only the first path joining the two shapes, and does nothing when no path joins
     * them.
     */
    public static void updateLine4BetweenElement(Element preElement, Element currentElement, Document svgDocument) {
        Element lineElement = findPathBetweenElements(preElement, currentElement, svgDocument);
        if (null == lineElement) {
            return;
        }
        lineElement.setAttribute("stroke", "#00ff00");
    }

    /**
     * An empty list returns true, which is how the first shape found is accepted with nothing to
     * connect to. Otherwise the result is true as soon as any listed shape has a joining path.
     */
    public static boolean connectOtherElement(Element element, List<Element> nodeElements, Document svgDocument) {
        if (CollectionUtil.isEmpty(nodeElements)) {
            return true;
        }
        boolean connect = false;
        for (Element nodeElement : nodeElements) {
            Element lineElement = findPathBetweenElements(element, nodeElement, svgDocument);
            if (null != lineElement) {
                connect = true;
                break;
            }
        }
        return connect;
    }

    /**
     * Unlike updatePathElement, no shape test is made: every rect passed in is decorated and true
     * is returned.
     */
    public static boolean updateRectElement(JSONObject node, Element element, List<Element> nodeElements) {
        addText2Element(element, nodeElements, node);
        return true;
    }
}
