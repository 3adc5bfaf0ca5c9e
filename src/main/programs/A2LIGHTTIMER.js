// @name Light timer
// @enabled
// @schedule module Event.Switch.On Light Lights to switch off
// Pick lights in the schedule: each one switched on is switched off
// again after the "delay" option (seconds).
config = {
  options: {
    delay: [ 'Slider', { min: 1, max: 600, default: 60 } ]
  }
};
$$.program.pause(delay);
module.off();
