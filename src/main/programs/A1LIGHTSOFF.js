// @name All lights off
// @enabled
// Switches off every light, dimmer and color light.
$$.modules.ofDeviceType('Light,Dimmer,Color').off();
