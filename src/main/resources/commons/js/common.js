/*
 * Math helpers evaluated before each JSMathFunction script.
 * Number.prototype.sub subtracts exactly in decimal: both numbers are scaled to whole numbers by
 * the larger count of decimal places, so (1.0).sub(0.9) gives 0.1 where 1.0-0.9 does not.
 */
function decimalPlaces(num) {
	var str = num.toString();
	var dot = str.indexOf('.');
	return dot < 0 ? 0 : str.length - dot - 1;
}

Number.prototype.sub = function (arg) {
	var places = Math.max(decimalPlaces(this), decimalPlaces(arg));
	var scale = Math.pow(10, places);
	return (Math.round(this * scale) - Math.round(arg * scale)) / scale;
};
