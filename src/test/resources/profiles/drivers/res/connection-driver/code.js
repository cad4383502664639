// Demo driver: talks to a device over one TCP channel with a line protocol.
// "SET <name> <value>" stores a value, "GET <name>" asks for one; the device answers each with
// "<name>=<value>" and sends the same line by itself when a value changes on its side. Every such
// line is pushed to the address of that name. Host and port come from the connection's
// configuration (stand-in: java stubs/devices/JsPeer.java 9100).
var device;
var channel;
var lastError = null;

function main() {
}

function init(jsInterface) {
    device = jsInterface;
    return true;
}

function start() {
    channel = device.createChannel({
        protocol: "tcp",
        host: device.getConfiguration("host"),
        port: device.getConfiguration("port")
    });
    channel.setGlobalCallback(onLine);
    request("GET level");
    return true;
}

function stop() {
    if (channel) {
        channel.disconnect();
    }
    return true;
}

function request(line) {
    channel.sendRequest({ requestMessage: line + "\n", responseDelimiter: "\n" });
}

function onLine(response, status) {
    var line = String(response).trim();
    var eq = line.indexOf("=");
    if (eq <= 0) {
        lastError = "Unexpected reply: " + line;
        device.log(lastError);
        return;
    }
    var value = parseFloat(line.substring(eq + 1));
    if (!isNaN(value)) {
        device.updateAddressValue(line.substring(0, eq), value);
    }
}

function write(name, value) {
    request("SET " + name + " " + Number(value));
    return true;
}

function read(name) {
    request("GET " + name);
    return true;
}

function getLastError() {
    return lastError;
}
