// Stand-in device for the Cling UPnP stand-in (org.fourthline.cling), which no registry serves:
// a UPnP media server (ContentDirectory) whose folder tree is a directory given to it. Object "0" is
// the directory itself, every other object id is a path relative to it; sub-directories are
// containers, files are items whose class follows the file extension and whose res is the file URI.
// A run puts it in AndroidUpnpServiceImpl.getSharedRegistry() with addDevice.
package org.fourthline.cling.standin;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaServerDevice extends RemoteDevice
{
    private final File root;

    public MediaServerDevice(String friendlyName, String udn, File root) throws MalformedURLException
    {
        super(new RemoteDeviceIdentity(new UDN(udn), new URL("http://127.0.0.1:49152/" + udn + "/description.xml")),
                new DeviceType("schemas-upnp-org", "MediaServer", 1),
                new DeviceDetails(friendlyName, new ModelDetails("Stand-in media server", "Media server of " + root.getName()), null),
                new RemoteService[] { new RemoteService(new ServiceType("schemas-upnp-org", "ContentDirectory", 1), new ServiceId("upnp-org", "ContentDirectory")) });
        this.root = root;
        getServices()[0].setActionExecutor(this::execute);
    }

    private void execute(ActionInvocation invocation) throws Exception
    {
        if (!invocation.getActionName().equals("Browse")) {
            throw new UnsupportedOperationException("401 Invalid Action: " + invocation.getActionName());
        }
        String objectId = invocation.getInput("ObjectID");
        File object = (objectId == null || objectId.equals("0")) ? root : new File(root, objectId);
        if (!object.exists() || objectId.contains("..")) {
            throw new IllegalArgumentException("701 No such object: " + objectId);
        }
        List<File> entries = new ArrayList<>();
        // StartingIndex, RequestedCount, Filter and SortCriteria are never read, so a child
        // listing always returns every child at once and NumberReturned equals TotalMatches,
        // unlike a real ContentDirectory, which pages the result.
        if ("BrowseMetadata".equals(invocation.getInput("BrowseFlag"))) {
            entries.add(object);
        } else if (object.isDirectory()) {
            File[] children = object.listFiles();
            // Folders come before files and each group is ordered by name, whatever SortCriteria
            // asks for.
            Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
            entries.addAll(Arrays.asList(children));
        }
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (File entry : entries) {
            String id = idOf(entry);
            String parentId = entry.equals(root) ? "-1" : idOf(entry.getParentFile());
            if (entry.isDirectory()) {
                didl.append("<container id=\"").append(xml(id)).append("\" parentID=\"").append(xml(parentId)).append("\">")
                        .append("<dc:title>").append(xml(entry.getName())).append("</dc:title>")
                        .append("<upnp:class>object.container.storageFolder</upnp:class></container>");
            } else {
                String name = entry.getName();
                int dot = name.lastIndexOf('.');
                // Each res is written without the protocolInfo attribute, which DIDL-Lite requires
                // on res and a real server uses to state the format and transport.
                didl.append("<item id=\"").append(xml(id)).append("\" parentID=\"").append(xml(parentId)).append("\">")
                        .append("<dc:title>").append(xml(dot > 0 ? name.substring(0, dot) : name)).append("</dc:title>")
                        .append("<upnp:class>").append(classOf(name)).append("</upnp:class>")
                        .append("<res>").append(xml(entry.toURI().toString())).append("</res></item>");
            }
        }
        didl.append("</DIDL-Lite>");
        invocation.setOutput("Result", didl.toString());
        invocation.setOutput("NumberReturned", entries.size());
        invocation.setOutput("TotalMatches", entries.size());
        // UpdateID stays 0 even when the folder changes; a real server raises it with each change.
        invocation.setOutput("UpdateID", 0);
    }

    private String idOf(File file)
    {
        if (file.equals(root)) {
            return "0";
        }
        return root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    private static String classOf(String fileName)
    {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "mp4": case "mkv": case "avi": case "mov": case "webm":
                return "object.item.videoItem.movie";
            case "mp3": case "flac": case "ogg": case "wav": case "m4a":
                return "object.item.audioItem.musicTrack";
            case "jpg": case "jpeg": case "png": case "gif":
                return "object.item.imageItem.photo";
            default:
                return "object.item";
        }
    }

    private static String xml(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
