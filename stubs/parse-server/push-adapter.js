// Stand-in push adapter: delivery to devices (GCM) is not rebuilt. parse-server hands it the
// installations that have a deviceToken and records every push, with its query and payload, in
// _PushStatus; this adapter reports each installation as not reached.
class NoDevicePushAdapter {
  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(data, installations) {
    return Promise.resolve(installations.map((installation) => ({ device: installation, transmitted: false })));
  }
}

module.exports = NoDevicePushAdapter;
