/*
 * Stand-in for the requirements server: an in-process store of fields, types, projects, items,
 * named queries and gateway mappings, loaded from JSON (the sample standin-data.json, or the file
 * that the system property integrity.standin.data names). Every command that the callers send is
 * answered from this store; changes live in memory for the life of the process.
 */
package com.mks.api;

import com.google.gson.Gson;
import com.mks.api.response.APIException;
import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.mks.api.response.ItemList;
import com.mks.api.response.Response;
import com.mks.api.response.Result;
import com.mks.api.response.ValueList;
import com.mks.api.response.WorkItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class StandInServer {

    /** The format of date values, and of the asOf option. */
    public static final String DATE_FORMAT = "MMM d, yyyy h:mm:ss a";

    static class ServerDef { String hostname; int port; }
    static class Pick { String label; int value; boolean active; }
    static class FieldDef {
        String name; int id; String type; boolean trace; String pairedField; String backedBy; Boolean richContent;
        List<Pick> picks;
    }
    static class TypeDef {
        String name; String typeClass; String testRole; Map<String, List<String>> stateTransitions;
        Map<String, String> properties; List<String> visibleFields;
    }
    static class ProjectDef { String name; boolean isActive; String description; String backingIssueID; }
    static class Data {
        ServerDef server; Map<String, String> about; List<String> users; List<FieldDef> fields;
        List<TypeDef> types; List<ProjectDef> projects; List<Map<String, Object>> items;
        Map<String, String> queries; List<String> mappings;
    }

    private static Data data;
    private static final Map<String, Map<String, Object>> items = new LinkedHashMap<String, Map<String, Object>>();
    private static final Map<String, List<String>> branches = new LinkedHashMap<String, List<String>>();
    /** Connections made through "connect": hostname, port, user; the last one is the default. */
    private static final List<String[]> connections = new ArrayList<String[]>();
    private static int nextId = 1;

    private StandInServer() {
    }

    private static synchronized Data store() {
        if (data == null) {
            String path = System.getProperty("integrity.standin.data");
            try {
                InputStream in = path == null ? StandInServer.class.getResourceAsStream("/standin-data.json")
                        : new FileInputStream(path);
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                data = new Gson().fromJson(reader, Data.class);
                reader.close();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the stand-in data " + path, e);
            }
            for (Map<String, Object> raw : data.items) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                String id = idText(raw.get("ID"));
                items.put(id, item);
                nextId = Math.max(nextId, Integer.parseInt(id) + 1);
                for (Map.Entry<String, Object> e : raw.entrySet()) {
                    if (e.getKey().equals("branches")) {
                        branches.put(id, ids(e.getValue()));
                    } else if (!e.getKey().equals("ID")) {
                        item.put(e.getKey(), e.getValue() instanceof Double ? (Object) idText(e.getValue()) : e.getValue());
                    }
                }
            }
            // Only one side of each link is in the file: the paired side is filled in here.
            for (String id : new ArrayList<String>(items.keySet())) {
                for (Map.Entry<String, Object> e : new ArrayList<Map.Entry<String, Object>>(items.get(id).entrySet())) {
                    FieldDef f = field(e.getKey());
                    if (f != null && "relationship".equals(f.type)) {
                        List<String> targets = ids(e.getValue());
                        items.get(id).put(f.name, new ArrayList<String>());
                        for (String target : targets) {
                            try {
                                link(id, f.name, target);
                            } catch (APIException bad) {
                                throw new IllegalStateException("Item " + id + ": " + bad.getMessage(), bad);
                            }
                        }
                    }
                }
            }
        }
        return data;
    }

    private static String idText(Object o) {
        return o instanceof Double ? String.valueOf(((Double) o).intValue()) : String.valueOf(o);
    }

    private static List<String> ids(Object o) {
        List<String> ids = new ArrayList<String>();
        if (o instanceof List) {
            for (Object v : (List<?>) o) {
                ids.add(idText(v));
            }
        } else if (o != null) {
            for (String v : o.toString().split(",")) {
                if (v.trim().length() > 0) {
                    ids.add(v.trim());
                }
            }
        }
        return ids;
    }

    /** The names of the gateway mapping configurations in the store. */
    public static synchronized List<String> mappings() {
        return store().mappings;
    }

    /** Fails unless host and port are those of the store's server. */
    static synchronized void checkServer(String host, int port) throws APIException {
        ServerDef s = store().server;
        // Host and port are only compared with the values in the store, the host ignoring case.
        // Nothing is opened on the network, whereas the real client library connects to a
        // listening server.
        if (host == null || !host.equalsIgnoreCase(s.hostname) || port != s.port) {
            throw new APIException("Unable to connect to " + host + ":" + port + ": no server is listening there");
        }
    }

    static synchronized Response execute(Session session, CmdRunner runner, Command cmd) throws APIException {
        store();
        String name = cmd.getCommandName();
        Response res = new Response(String.join(" ", cmd.toStringArray()));
        if (name.equals("connect")) {
            String host = opt(cmd, "hostname") != null ? opt(cmd, "hostname") : runner.getDefaultHostname();
            String port = opt(cmd, "port") != null ? opt(cmd, "port") : runner.getDefaultPort() + "";
            String user = opt(cmd, "user") != null ? opt(cmd, "user") : runner.getDefaultUsername();
            checkServer(host, Integer.parseInt(port));
            disconnect(host, port);
            connections.add(new String[] {host, port, user == null ? session.getUser() : user});
            return res;
        }
        if (session.getUser() == null && connections.isEmpty()) {
            throw new APIException("Not connected to a server: run connect first");
        }
        List<String> sel = cmd.getSelection();
        String user = runner.getDefaultUsername() != null ? runner.getDefaultUsername()
                : connections.isEmpty() ? session.getUser() : connections.get(connections.size() - 1)[2];
        if (name.equals("servers")) {
            for (String[] c : connections) {
                WorkItem wi = new WorkItem(c[2] + "@" + c[0] + ":" + c[1]);
                wi.add(new Field("default", c == connections.get(connections.size() - 1)));
                wi.add(new Field("hostname", c[0]));
                wi.add(new Field("portnumber", Integer.valueOf(c[1])));
                wi.add(new Field("username", c[2]));
                res.add(wi);
            }
        } else if (name.equals("disconnect")) {
            disconnect(opt(cmd, "hostname"), opt(cmd, "port"));
        } else if (name.equals("about")) {
            WorkItem wi = new WorkItem("about");
            for (Map.Entry<String, String> e : data.about.entrySet()) {
                wi.add(new Field(e.getKey(), e.getValue()));
            }
            res.add(wi);
        } else if (name.equals("gui") || name.equals("resulteditor")
                || (name.equals("viewissue") && has(cmd, "gui"))
                || (name.equals("relationships") && opt(cmd, "traverseFields") == null)) {
            for (String id : sel) {
                item(id);
            }
        } else if (name.equals("fields") && sel.isEmpty() && !has(cmd, "fields")) {
            throw new APIException("fields: name the attributes with --fields");
        } else if (name.equals("fields")) {
            List<FieldDef> fields = new ArrayList<FieldDef>();
            for (String f : sel) {
                fields.add(knownField(f));
            }
            for (FieldDef f : sel.isEmpty() ? data.fields : fields) {
                WorkItem wi = new WorkItem(f.name);
                for (String a : opt(cmd, "fields").split(",")) {
                    wi.add(new Field(a, fieldAttribute(f, a)));
                }
                res.add(wi);
            }
        } else if (name.equals("editfield")) {
            editPicks(knownField(sel.get(0)), opt(cmd, "picks"));
        } else if (name.equals("types")) {
            for (TypeDef t : data.types) {
                res.add(typeItem(t, opt(cmd, "fields").split(",")));
            }
        } else if (name.equals("viewtype")) {
            res.add(typeItem(type(sel.get(0)), new String[] {"properties"}));
        } else if (name.equals("projects")) {
            for (ProjectDef p : data.projects) {
                if (sel.isEmpty() || sel.contains(p.name)) {
                    WorkItem wi = new WorkItem(p.name);
                    for (String a : opt(cmd, "fields").split(",")) {
                        wi.add(new Field(a, a.equals("name") ? p.name : a.equals("isActive") ? (Object) p.isActive
                                : a.equals("description") ? p.description : a.equals("backingIssueID") ? p.backingIssueID : null));
                    }
                    res.add(wi);
                }
            }
            for (String p : sel) {
                project(p);
            }
        } else if (Arrays.asList("queries", "states", "users").contains(name)) {
            Set<String> names = new TreeSet<String>(name.equals("queries") ? data.queries.keySet()
                    : name.equals("users") ? data.users : new HashSet<String>());
            for (TypeDef t : name.equals("states") ? data.types : new ArrayList<TypeDef>()) {
                if (t.stateTransitions == null) {
                    continue;
                }
                for (Map.Entry<String, List<String>> e : t.stateTransitions.entrySet()) {
                    names.add(e.getKey());
                    names.addAll(e.getValue());
                }
            }
            for (String n : names) {
                WorkItem wi = new WorkItem(n);
                wi.add(new Field("name", n));
                res.add(wi);
            }
        } else if (name.equals("issues")) {
            String query = opt(cmd, "queryDefinition");
            if (query == null) {
                query = data.queries.get(opt(cmd, "query"));
                if (query == null) {
                    throw new APIException("Unknown query: " + opt(cmd, "query"));
                }
            }
            for (String id : items.keySet()) {
                if (new Query(query).matches(id)) {
                    WorkItem wi = withFields(new WorkItem(id), opt(cmd, "fields"));
                    if (wi.getField("ID") == null) {
                        wi.add(new Field("ID", Integer.valueOf(id)));
                    }
                    res.add(wi);
                }
            }
        } else if (name.equals("viewissue")) {
            for (String id : sel) {
                WorkItem wi = withFields(new WorkItem(id), null);
                if (has(cmd, "showbranches")) {
                    wi.add(new Field("MKSIssueBranches", itemList(branches.get(id))));
                }
                res.add(wi);
            }
        } else if (name.equals("viewsegment")) {
            for (String node : nodes(sel.get(0), null, new ArrayList<String>())) {
                res.add(withFields(new WorkItem(node), opt(cmd, "fields")));
            }
        } else if (name.equals("relationships")) {
            WorkItem root = withFields(new WorkItem(sel.get(0)), "");
            root.add(walk(sel.get(0), opt(cmd, "traverseFields"), opt(cmd, "fields"), new HashSet<String>()));
            res.add(root);
        } else if (name.equals("branchsegment")) {
            String project = project(opt(cmd, "project")).name;
            Date asOf = opt(cmd, "asOf") == null ? null : date(opt(cmd, "asOf"));
            String copy = branch(sel.get(0), project, asOf);
            WorkItem wi = new WorkItem(sel.get(0));
            Result result = new Result("Branched document " + sel.get(0) + " into " + project + " as " + copy, copy);
            wi.setResult(result);
            res.add(wi);
            res.setResult(result);
        } else if (Arrays.asList("createissue", "importissue", "createcontent", "createsegment", "copyissue").contains(name)) {
            String original = name.equals("copyissue") ? sel.get(0) : null;
            Map<String, Object> source = original == null ? new LinkedHashMap<String, Object>() : item(original);
            String type = type(opt(cmd, "type") != null ? opt(cmd, "type") : (String) source.get("Type")).name;
            String id = String.valueOf(nextId++);
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : source.entrySet()) {
                if (!(e.getValue() instanceof List)) {
                    item.put(e.getKey(), e.getValue());
                }
            }
            item.put("Type", type);
            item.put("Created Date", opt(cmd, "createdDate") != null ? opt(cmd, "createdDate")
                    : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()));
            item.put("Created By", opt(cmd, "createdUser") != null ? opt(cmd, "createdUser") : user);
            items.put(id, item);
            if (opt(cmd, "parentID") != null) {
                item(opt(cmd, "parentID"));
                link(opt(cmd, "parentID"), "Contains", id);
            }
            edit(id, cmd);
            res.setResult(new Result("Created item " + id, id));
        } else if (name.equals("editissue")) {
            for (String id : sel) {
                item(id);
                edit(id, cmd);
                WorkItem wi = new WorkItem(id);
                wi.setResult(new Result("Modified item " + id, id));
                res.add(wi);
            }
        } else if (name.equals("importuser")) {
            for (String u : sel) {
                if (!data.users.contains(u)) {
                    data.users.add(u);
                }
            }
        } else if (name.equals("ci.SelectDocuments")) {
            for (String id : items.keySet()) {
                if ("segment".equals(type((String) items.get(id).get("Type")).typeClass)
                        && !(has(cmd, "nomultiSelect") && res.getWorkItemListSize() > 0)) {
                    res.add(new WorkItem(id));
                }
            }
        } else {
            // Commands not handled above fail here, even ones the real server provides.
            throw new APIException("Unknown command: " + cmd.getApp() + " " + name);
        }
        return res;
    }

    private static void disconnect(String host, String port) {
        for (int i = connections.size() - 1; i >= 0; i--) {
            if (connections.get(i)[0].equalsIgnoreCase(host) && connections.get(i)[1].equals(port)) {
                connections.remove(i);
            }
        }
    }

    private static String opt(Command cmd, String name) {
        List<String> values = opts(cmd, name);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> opts(Command cmd, String name) {
        List<String> values = new ArrayList<String>();
        for (Option o : cmd.getOptionList().getOptions()) {
            if (o.getName().equals(name)) {
                values.add(o.getValue());
            }
        }
        return values;
    }

    private static boolean has(Command cmd, String name) {
        for (Option o : cmd.getOptionList().getOptions()) {
            if (o.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static FieldDef field(String name) {
        for (FieldDef f : data.fields) {
            if (f.name.equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    private static FieldDef knownField(String name) throws APIException {
        FieldDef f = field(name);
        if (f == null) {
            throw new APIException("Unknown field: " + name);
        }
        return f;
    }

    private static TypeDef type(String name) throws APIException {
        for (TypeDef t : data.types) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        throw new APIException("Unknown type: " + name);
    }

    private static ProjectDef project(String name) throws APIException {
        for (ProjectDef p : data.projects) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        throw new APIException("Unknown project: " + name);
    }

    private static Map<String, Object> item(String id) throws APIException {
        Map<String, Object> item = items.get(id);
        if (item == null) {
            throw new APIException("Unknown item: " + id);
        }
        return item;
    }

    private static Date date(String text) throws APIException {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new APIException("Not a date (" + DATE_FORMAT + "): " + text);
        }
    }

    private static Object fieldAttribute(FieldDef f, String attribute) {
        boolean rel = "relationship".equals(f.type);
        if (attribute.equals("name")) {
            return f.name;
        } else if (attribute.equals("id")) {
            return f.id;
        } else if (attribute.equals("type")) {
            return f.type;
        } else if (attribute.equals("trace")) {
            return rel ? (Object) f.trace : null;
        } else if (attribute.equals("pairedField")) {
            return f.pairedField;
        } else if (attribute.equals("backedBy")) {
            return f.backedBy;
        } else if (attribute.equals("richContent")) {
            return f.richContent;
        } else if (attribute.equals("picks") && f.picks != null) {
            ItemList picks = new ItemList();
            for (Pick p : f.picks) {
                Item pick = new Item(p.label);
                pick.add(new Field("label", p.label));
                pick.add(new Field("value", p.value));
                pick.add(new Field("active", p.active));
                picks.add(pick);
            }
            return picks;
        }
        return null;
    }

    /** Picks are label:value joined by commas, with \: and \, inside labels. */
    private static void editPicks(FieldDef f, String text) throws APIException {
        if (f.picks == null) {
            throw new APIException("Field " + f.name + " has no picks");
        }
        for (Pick p : f.picks) {
            p.active = false;
        }
        for (String pick : text.split("(?<!\\\\),")) {
            int colon = pick.lastIndexOf(':');
            String label = pick.substring(0, colon).replace("\\:", ":").replace("\\,", ",");
            Pick p = null;
            for (Pick old : f.picks) {
                p = old.label.equals(label) ? old : p;
            }
            if (p == null) {
                p = new Pick();
                p.label = label;
                f.picks.add(p);
            }
            p.value = Integer.parseInt(pick.substring(colon + 1));
            p.active = true;
        }
    }

    private static WorkItem typeItem(TypeDef t, String[] attributes) {
        WorkItem wi = new WorkItem(t.name);
        for (String a : attributes) {
            Object value = null;
            if (a.equals("name")) {
                value = t.name;
            } else if (a.equals("typeClass")) {
                value = t.typeClass;
            } else if (a.equals("testRole")) {
                value = t.testRole;
            } else if (a.equals("stateTransitions") && t.stateTransitions != null) {
                ItemList transitions = new ItemList();
                for (Map.Entry<String, List<String>> e : t.stateTransitions.entrySet()) {
                    Item from = new Item(e.getKey());
                    from.add(new Field("targetStates", itemList(e.getValue())));
                    transitions.add(from);
                }
                value = transitions;
            } else if (a.equals("properties")) {
                ItemList properties = new ItemList();
                for (Map.Entry<String, String> e : t.properties.entrySet()) {
                    Item property = new Item(e.getKey());
                    property.add(new Field("value", e.getValue()));
                    properties.add(property);
                }
                value = properties;
            } else if (a.equals("visibleFieldsForMe")) {
                value = itemList(t.visibleFields);
            }
            wi.add(new Field(a, value));
        }
        return wi;
    }

    private static ItemList itemList(List<String> ids) {
        ItemList list = new ItemList();
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            list.add(new Item(id));
        }
        return list;
    }

    /** The value of a field as a response gives it: relationships as items, attachments as names. */
    private static Object value(String id, FieldDef f) {
        Object value = items.get(id).get(f.name);
        if (f.id == -5) {
            return Integer.valueOf(id);
        } else if ("relationship".equals(f.type)) {
            return itemList(ids(value));
        } else if ("attachment".equals(f.type)) {
            ValueList names = new ValueList();
            names.addAll(ids(value));
            return names;
        }
        return value;
    }

    /** The item with the named fields (comma separated) added, or all fields when names is null. */
    private static <T extends Item> T withFields(T wi, String names) throws APIException {
        String id = wi.getId();
        item(id);
        List<FieldDef> fields = new ArrayList<FieldDef>();
        if (names == null) {
            fields.addAll(data.fields);
        } else {
            for (String name : names.split(",")) {
                if (name.trim().length() > 0) {
                    fields.add(knownField(name.trim()));
                }
            }
        }
        for (FieldDef f : fields) {
            wi.add(new Field(f.name, value(id, f)));
        }
        return wi;
    }

    /** The nodes under id in document order (Contains, depth first), left out when made after asOf. */
    private static List<String> nodes(String id, Date asOf, List<String> nodes) throws APIException {
        for (String child : ids(item(id).get("Contains"))) {
            Object created = items.get(child).get("Created Date");
            if (asOf == null || created == null || !date(created.toString()).after(asOf)) {
                nodes.add(child);
                nodes(child, asOf, nodes);
            }
        }
        return nodes;
    }

    private static Field walk(String id, String traverse, String fields, Set<String> seen) throws APIException {
        ItemList children = new ItemList();
        FieldDef f = knownField(traverse);
        for (String child : ids(items.get(id).get(f.name))) {
            if (seen.add(child)) {
                Item item = withFields(new Item(child), fields);
                item.add(walk(child, traverse, fields, seen));
                children.add(item);
            }
        }
        return new Field(f.name, children);
    }

    /** Copies the document and its nodes (no trace links) into project; returns the new id. */
    private static String branch(String doc, String project, Date asOf) throws APIException {
        Map<String, String> copies = new LinkedHashMap<String, String>();
        List<String> all = new ArrayList<String>();
        all.add(doc);
        all.addAll(nodes(doc, asOf, new ArrayList<String>()));
        for (String id : all) {
            Map<String, Object> copy = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : items.get(id).entrySet()) {
                if (!(e.getValue() instanceof List)) {
                    copy.put(e.getKey(), e.getValue());
                }
            }
            copy.put("Project", project);
            String copyId = String.valueOf(nextId++);
            items.put(copyId, copy);
            copies.put(id, copyId);
            if (!branches.containsKey(id)) {
                branches.put(id, new ArrayList<String>());
            }
            branches.get(id).add(copyId);
        }
        for (String id : all) {
            for (String child : ids(items.get(id).get("Contains"))) {
                if (copies.containsKey(child)) {
                    link(copies.get(id), "Contains", copies.get(child));
                }
            }
        }
        return copies.get(doc);
    }

    /** Adds target to the item's field, and the item to the target's paired field. */
    private static void link(String id, String fieldName, String target) throws APIException {
        FieldDef f = knownField(fieldName);
        item(target);
        addLink(id, f.name, target);
        if (f.pairedField != null) {
            addLink(target, f.pairedField, id);
        }
    }

    @SuppressWarnings("unchecked")
    private static void addLink(String id, String field, String target) {
        Object links = items.get(id).get(field);
        if (!(links instanceof List)) {
            links = new ArrayList<String>();
            items.get(id).put(field, links);
        }
        if (!((List<String>) links).contains(target)) {
            ((List<String>) links).add(target);
        }
    }

    /** Applies --field, --richContentField, --addRelationships and --addAttachment. */
    private static void edit(String id, Command cmd) throws APIException {
        List<String> values = opts(cmd, "field");
        values.addAll(opts(cmd, "richContentField"));
        for (String value : values) {
            int eq = value.indexOf('=');
            FieldDef f = knownField(value.substring(0, eq));
            if ("relationship".equals(f.type)) {
                for (String old : ids(items.get(id).remove(f.name))) {
                    Object back = items.containsKey(old) ? items.get(old).get(f.pairedField) : null;
                    if (back instanceof List) {
                        ((List<?>) back).remove(id);
                    }
                }
                for (String target : ids(value.substring(eq + 1))) {
                    link(id, f.name, target);
                }
            } else {
                items.get(id).put(f.name, value.substring(eq + 1));
            }
        }
        for (String value : opts(cmd, "addRelationships")) {
            int colon = value.indexOf(':');
            for (String target : ids(value.substring(colon + 1))) {
                link(id, value.substring(0, colon), target);
            }
        }
        for (String value : opts(cmd, "addAttachment")) {
            Map<String, String> parts = new LinkedHashMap<String, String>();
            for (String part : value.split(",")) {
                parts.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
            }
            FieldDef f = knownField(parts.get("field"));
            List<String> names = ids(items.get(id).get(f.name));
            names.add(parts.get("name"));
            items.get(id).put(f.name, names);
        }
    }

    /**
     * A query definition: (item.segment), (item.content) and (field[Name] = "value") joined by and
     * and or, with parentheses.
     */
    private static class Query {
        private final List<String> tokens = new ArrayList<String>();
        private int pos;
        private String id;

        Query(String text) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\\(|\\)|=|\"[^\"]*\"|field\\[[^\\]]*\\]|[A-Za-z.]+").matcher(text);
            while (m.find()) {
                tokens.add(m.group());
            }
        }

        boolean matches(String id) throws APIException {
            this.id = id;
            pos = 0;
            boolean result = or();
            if (pos != tokens.size()) {
                throw new APIException("Cannot read the query at " + tokens.subList(pos, tokens.size()));
            }
            return result;
        }

        private boolean or() throws APIException {
            boolean result = and();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("or")) {
                pos++;
                result = and() || result;
            }
            return result;
        }

        private boolean and() throws APIException {
            boolean result = term();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("and")) {
                pos++;
                result = term() && result;
            }
            return result;
        }

        private boolean term() throws APIException {
            String token = pos < tokens.size() ? tokens.get(pos++) : "";
            if (token.equals("(")) {
                boolean result = or();
                if (pos >= tokens.size() || !tokens.get(pos++).equals(")")) {
                    throw new APIException("Missing ) in the query");
                }
                return result;
            } else if (token.equals("item.segment") || token.equals("item.content")) {
                return token.substring(5).equals(type((String) items.get(id).get("Type")).typeClass);
            } else if (token.startsWith("field[") && pos + 1 < tokens.size() && tokens.get(pos).equals("=")) {
                FieldDef f = knownField(token.substring(6, token.length() - 1));
                String expected = tokens.get(pos + 1);
                pos += 2;
                Object value = value(id, f);
                return expected.substring(1, expected.length() - 1)
                        .equals(value instanceof List ? new Field(f.name, value).getValueAsString() : String.valueOf(value));
            }
            throw new APIException("Cannot read the query at " + token);
        }
    }
}
